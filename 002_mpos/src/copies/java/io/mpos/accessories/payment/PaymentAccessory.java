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
 * Default interface for a payment accessory implementation.
 */
public interface PaymentAccessory extends Accessory {

    /**
     * Returns a set of the supported features of the payment accessory.
     *
     * @return the supported features
     */
    EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures();

    /**
     * Deprecated, but it remains part of the interface, so every implementation must still provide
     * it.
     */
    @Deprecated
    AccessoryState getState();

    /**
     * The listener is typed on the accessory and the text lines array, and reports success or
     * failure of the display operation.
     */
    void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] strings);

    /**
     * Deprecated, but implementations must still provide it. Its outcome is reported through
     * PaymentAccessoryDisplayActionListener.
     */
    @Deprecated
    void displayIdleScreen(PaymentAccessoryDisplayActionListener paymentAccessoryDisplayActionListener);

    /**
     * Returns the system module.
     *
     * @return system module
     */
    AbstractSystemModule getSystemModule();

    /**
     * Returns the status module.
     *
     * @return status module
     */
    AbstractStatusModule getStatusModule();

    /**
     * Returns the security module.
     *
     * @return security module
     */
    AbstractSecurityModule getSecurityModule();

    /**
     * Returns the log module.
     *
     * @return log module
     */
    AbstractLogModule getLogModule();

    /**
     * Returns the display module.
     *
     * @return display module
     */
    AbstractDisplayModule getDisplayModule();

    /**
     * Returns the card processing module.
     *
     * @return card processing module
     */
    AbstractCardProcessingModule getCardProcessingModule();

    /**
     * Returns the interaction module.
     *
     * @return interaction module
     */
    AbstractInteractionModule getInteractionModule();

    /**
     * Reports whether a card is currently present in the accessory.
     */
    boolean isCardPresent();

    /**
     * Tells whether the accessory supplies its own type, as opposed to the type being set through
     * setType.
     */
    boolean isTypeProvidedByAccessory();

    void showIdleScreenTimerAfterCardRemoval(boolean shouldShowIdleScreenTimerAfterCardRemoval);

    void modulesShouldAbort();

    /**
     * Getter and setter form a pair. The workflow interaction is held on the accessory so it can
     * be read back later.
     */
    WorkflowInteraction getWorkflowInteraction();

    void setWorkflowInteraction(WorkflowInteraction interaction);

    void setType(AccessoryType type);

}
