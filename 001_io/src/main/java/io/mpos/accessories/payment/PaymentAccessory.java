package io.mpos.accessories.payment;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.WorkflowInteraction;

import java.util.EnumSet;

/**
 * This interface represents a Payment Accessory. It extends the common Accessory interface and encapsulates the most
 * common functions that are of interest to a developer. Not every Payment Accessory will support all of the listed
 * functionality.
 */
public interface PaymentAccessory extends Accessory {

	/**
	 * Provides the features of the currently connected Payment Accessory.
	 *
	 * @return EnumSet of the PaymentAccessoryFeatures supported by the device.
	 */
	EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures();

	/**
	 * Provides the state of the accessory.
	 */
	@Deprecated
	AccessoryState getState();

	/**
	 * Tells the Payment Accessory to display the specified Text.
	 *
	 * @param listener Listener called as soon as text is displayed.
	 * @param lines    Array containing each line of text that should be displayed.
	 */
	void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] lines);

	/**
	 * Tells the Payment Accessory to display the default Idle Screen.
	 *
	 * @param listener Listener called as soon as the default Idle Screen is displayed.
	 */
	@Deprecated
	void displayIdleScreen(PaymentAccessoryDisplayActionListener listener);

	/**
	 * Fetches the system module for this accessory.
	 *
	 * @return Returns the system module.
	 */
	AbstractSystemModule getSystemModule();

	/**
	 * Fetches the status module for this accessory.
	 *
	 * @return Returns the status module.
	 */
	AbstractStatusModule getStatusModule();

	/**
	 * Fetches the security module for this accessory.
	 *
	 * @return Returns the security module.
	 */
	AbstractSecurityModule getSecurityModule();

	/**
	 * Fetches the log module for this accessory.
	 *
	 * @return Returns the log module.
	 */
	AbstractLogModule getLogModule();

	/**
	 * Fetches the display module for this accessory.
	 *
	 * @return Returns the display module.
	 */
	AbstractDisplayModule getDisplayModule();

	/**
	 * Fetches the card processing module for this accessory.
	 *
	 * @return Returns the card processing module.
	 */
	AbstractCardProcessingModule getCardProcessingModule();

	/**
	 * Fetches the interaction module for this accessory.
	 *
	 * @return Returns the interaction module.
	 */
	AbstractInteractionModule getInteractionModule();

	/**
	 * Checks wether a card is currently inserted.
	 *
	 * @return Returns true if a card is present, false otherwise.
	 */
	boolean isCardPresent();

	/**
	 * Returns whether the type is provided by the accessory.
	 *
	 * @return true if the accessory type is provided by the accessory
	 */
	boolean isTypeProvidedByAccessory();

	/**
	 * Tells the modules whether an idle screen timer should be shown after the card has been removed.
	 *
	 * @param show true if timer should be shown, false if it should be dismissed
	 */
	void showIdleScreenTimerAfterCardRemoval(boolean show);

	/**
	 * Instructs all running modules to stop their current operation and exit.
	 */
	void modulesShouldAbort();

	/**
	 * Returns the WorkflowInteraction instance which is currently used.
	 *
	 * @return the WorkflowInteraction instance which is currently used.
	 */
	WorkflowInteraction getWorkflowInteraction();

	/**
	 * Sets the WorkflowInteraction instance which should be used.
	 *
	 * @param workflowInteraction the WorkflowInteraction instance which should be used.
	 */
	void setWorkflowInteraction(WorkflowInteraction workflowInteraction);

	/**
	 * Set the type of the accessory.
	 *
	 * @param type the type of the accessory.
	 */
	void setType(AccessoryType type);

	/**
	 * the whitelist entry for the accessory if any has been provided
	 *
	 * @param whitelistAccessory whitelist entry
	 */
	void setWhitelistAccessory(WhitelistAccessory whitelistAccessory);

	/**
	 * @return a previously set whitelist entry
	 */
	WhitelistAccessory getWhitelistAccessory();
}
