/*
 * Continues the flow once a card prompt has been displayed. With waitForRemoval set, it first
 * waits for the card to be taken out through CardRemovalListener. Otherwise it starts detection on
 * the allowed interfaces straight away with a new CardDetectionListener. A display failure stores
 * the error and errors the transaction.
 */
package io.mpos.resolvecard;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;

import java.util.EnumSet;

final class CardPromptListener implements GenericOperationSuccessFailureListener {

    private EnumSet allowedInterfaces;

    private boolean waitForRemoval;

    private ResolveCardWorkflow workflow;

    CardPromptListener(final ResolveCardWorkflow workflow, final boolean waitForRemoval, final EnumSet allowedInterfaces) {
        this.workflow = workflow;
        this.waitForRemoval = waitForRemoval;
        this.allowedInterfaces = allowedInterfaces;
    }

    @Override
    public final void onOperationFailure(Object sender, MposError error) {
        workflow.transaction.setError(error);
        workflow.errorTransaction();
    }

    @Override
    public final void onOperationSuccess(Object sender, Object result) {
        // waitForRemoval is true, for example, when the ICC branch of CardDetectionListener asks
        // for a swipe, so the inserted chip card is removed before magstripe detection starts.
        if (waitForRemoval) {
            AbstractPaymentAccessory paymentAccessory = workflow.transaction.getAccessory();
            paymentAccessory.getCardProcessingModule().detectCardRemoval(new CardRemovalListener(workflow, allowedInterfaces));
        } else {
            PaymentAccessory paymentAccessory = workflow.transaction.getAccessory();
            ProcessingOptionsContainer processingOptionsContainer = workflow.getConfiguration().getProcessingOptionsContainer();
            // contactlessUpgrade is read from the workflow at this moment, not when the prompt was
            // created, and the processing options are fetched fresh from the configuration for the
            // new detection listener.
            paymentAccessory.getCardProcessingModule().detectCardOnInterface(allowedInterfaces, workflow.contactlessUpgrade, new CardDetectionListener(workflow, processingOptionsContainer));
        }
    }
}
