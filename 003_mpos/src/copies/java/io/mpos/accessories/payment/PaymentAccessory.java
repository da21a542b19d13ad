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
import io.mpos.shared.workflows.WorkflowInteraction;

import java.util.EnumSet;

/**
 * The PaymentAccessory class is used to abstract card terminal functionality, including information tied to modules implementing default functionality.
 */
public interface PaymentAccessory extends Accessory {

    /**
     * Gets the payment accessory features.
     *
     * @return the payment accessory features
     */
    public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures();

    /**
     * Gets the state.
     *
     * @return the state
     */
    public AccessoryState getState();

    /**
     * Displays the given text lines on the accessory.
     *
     * @param listener
     *            The listener that will be called with the successful or unsuccessful result.
     * @param menuItems
     *            the lines to display.
     */
    public void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] menuItems);

    /**
     * Display the idle screen.
     *
     * @param listener
     *            the listener informed about the display action.
     */
    public void displayIdleScreen(PaymentAccessoryDisplayActionListener listener);

    /**
     * Gets the module responsible for interacting with low level system functions of the accessory.
     *
     * @return the system module
     */
    public AbstractSystemModule getSystemModule();

    /**
     * Gets the module responsible for interacting with the accessory status.
     *
     * @return the status module
     */
    public AbstractStatusModule getStatusModule();

    /**
     * Gets the module responsible for interacting with card security related functionality for the accessory.
     *
     * @return the security module
     */
    public AbstractSecurityModule getSecurityModule();

    /**
     * Gets the module responsible for interacting with the log functionality of the accessory.
     *
     * @return the log module
     */
    public AbstractLogModule getLogModule();

    /**
     * Gets the module responsible for interacting with the display functionality of the accessory.
     *
     * @return the display module
     */
    public AbstractDisplayModule getDisplayModule();

    /**
     * Gets the module responsible for interacting with card processing related functionality for the accessory.
     *
     * @return the card processing module
     */
    public AbstractCardProcessingModule getCardProcessingModule();

    /**
     * Gets the module responsible for interacting with the external functionality for the accessory.
     *
     * @return the interaction module
     */
    public AbstractInteractionModule getInteractionModule();

    /**
     * Indicates whether a card is currently present in the accessory.
     *
     * @return true, if is card present.
     */
    public boolean isCardPresent();

    /**
     * Indicates whether the accessory type is provided by the accessory itself.
     *
     * @return the boolean
     */
    public boolean isTypeProvidedByAccessory();

    /**
     * Should the idle screen with the timer be displayed after a card was removed.
     *
     * @param show
     *            true to show the idle screen timer.
     */
    public void showIdleScreenTimerAfterCardRemoval(boolean show);

    /**
     * Modules has to stop procedure immediately.
     */
    public void modulesShouldAbort();
    

    /**
     * Gets the workflow interaction type.
     *
     * @return the workflow interaction type.
     */
    public WorkflowInteraction getWorkflowInteraction();

    /**
     * Sets the workflow interaction type.
     *
     * @param workflowInteraction
     *            the workflow interaction type.
     */
    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction);

    /**
     * Sets the accessory type.
     *
     * @param type
     *            the accessory type.
     */
    public void setType(AccessoryType type);
}
