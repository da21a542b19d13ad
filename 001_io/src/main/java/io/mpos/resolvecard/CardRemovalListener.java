/*
 * Handles the end of a wait for card removal. Once the card is removed, detection restarts on the
 * interfaces chosen when the prompt was shown, with processing options fetched fresh from the
 * configuration. A cancel aborts the workflow with the module's reason, and a failure records the
 * error and errors the transaction.
 */
package io.mpos.resolvecard;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CancelReason;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;

import java.util.EnumSet;

final class CardRemovalListener implements CardProcessingRemoveCardListener {

    private EnumSet allowedInterfaces;

    private ResolveCardWorkflow workflow;

    CardRemovalListener(final ResolveCardWorkflow workflow, final EnumSet allowedInterfaces) {
        this.workflow = workflow;
        this.allowedInterfaces = allowedInterfaces;
    }

    @Override
    public final void success(PaymentAccessory paymentAccessory) {
        PaymentAccessory accessory = workflow.transaction.getAccessory();
        ProcessingOptionsContainer processingOptionsContainer = workflow.getConfiguration().getProcessingOptionsContainer();
        accessory.getCardProcessingModule().detectCardOnInterface(allowedInterfaces, workflow.contactlessUpgrade, new CardDetectionListener(workflow, processingOptionsContainer));
    }

    /**
     * Unlike CardDetectionListener, there is no special case for USER_OPTED_OUT here, so every
     * cancel reason aborts the workflow.
     */
    @Override
    public final void cancel(PaymentAccessory paymentAccessory, CancelReason reason) {
        workflow.abortWithReason(reason);
    }

    @Override
    public final void failure(PaymentAccessory paymentAccessory, MposError error) {
        workflow.transaction.setError(error);
        workflow.errorTransaction();
    }
}
