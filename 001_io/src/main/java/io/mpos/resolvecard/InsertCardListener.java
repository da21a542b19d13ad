/*
 * Follows the insert-card prompt that ResolveCardWorkflow shows for INSERT_REQUIRED, where it
 * passes useFallback as false. On success it either waits for card removal, when useFallback is
 * set, or starts detection on the allowed interfaces with a new CardDetectionListener. It forwards
 * the workflow's current contactlessUpgrade flag and the configuration's processing options.
 */
package io.mpos.resolvecard;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;

import java.util.EnumSet;

final class InsertCardListener implements GenericOperationSuccessFailureListener {

    private EnumSet allowedInterfaces;

    private boolean useFallback;

    private ResolveCardWorkflow workflow;

    InsertCardListener(final ResolveCardWorkflow workflow, final boolean useFallback, final EnumSet allowedInterfaces) {
        this.workflow = workflow;
        this.useFallback = useFallback;
        this.allowedInterfaces = allowedInterfaces;
    }

    /**
     * A failure to display the prompt does not error the transaction, unlike CardPromptListener;
     * detection starts just as it does on success without fallback, and the error is dropped.
     */
    @Override
    public final void onOperationFailure(Object sender, MposError error) {
        PaymentAccessory paymentAccessory = workflow.transaction.getAccessory();
        ProcessingOptionsContainer processingOptionsContainer = workflow.getConfiguration().getProcessingOptionsContainer();
        paymentAccessory.getCardProcessingModule().detectCardOnInterface(allowedInterfaces, workflow.contactlessUpgrade, new CardDetectionListener(workflow, processingOptionsContainer));
    }

    @Override
    public final void onOperationSuccess(Object sender, Object result) {
        // With useFallback, the card must first be removed, and CardRemovalListener then starts
        // detection on the same interface set.
        if (useFallback) {
            AbstractPaymentAccessory paymentAccessory = workflow.transaction.getAccessory();
            paymentAccessory.getCardProcessingModule().detectCardRemoval(new CardRemovalListener(workflow, allowedInterfaces));
        } else {
            PaymentAccessory paymentAccessory = workflow.transaction.getAccessory();
            ProcessingOptionsContainer processingOptionsContainer = workflow.getConfiguration().getProcessingOptionsContainer();
            paymentAccessory.getCardProcessingModule().detectCardOnInterface(allowedInterfaces, workflow.contactlessUpgrade, new CardDetectionListener(workflow, processingOptionsContainer));
        }
    }
}
