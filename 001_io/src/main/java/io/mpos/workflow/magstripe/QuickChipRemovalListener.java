/*
 * Runs when the card is pulled during online processing and refreshes the accessory display to
 * match the step the transaction is waiting on.
 */
package io.mpos.workflow.magstripe;

import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactions.TransactionState;

/* package */ final class QuickChipRemovalListener implements GenericOperationSuccessListener {

    private QuickChipIccWorkflow workflow;

    /* package */ QuickChipRemovalListener(QuickChipIccWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationSuccess(Object identifier, Object data) {
        // Once a return method has set finished, the final status display is left alone.
        if (!workflow.finished) {
            // Signature and identification waits get their own prompt, and any other state shows
            // the processing prompt. Display results are ignored through QuickChipNoOpListener.
            if (workflow.transaction.getState() == TransactionState.AWAITING_SIGNATURE) {
                PaymentWorkflowHelper.displayPrompt(workflow.transaction.getAccessory(), new QuickChipNoOpListener(workflow), LocalizationPrompt.PROVIDE_SIGNATURE);
            } else if (workflow.transaction.getState() == TransactionState.AWAITING_IDENTIFICATION) {
                PaymentWorkflowHelper.displayPrompt(workflow.transaction.getAccessory(), new QuickChipNoOpListener(workflow), LocalizationPrompt.PROVIDE_IDENTIFICATION);
            } else {
                PaymentWorkflowHelper.displayPrompt(workflow.transaction.getAccessory(), new QuickChipNoOpListener(workflow), LocalizationPrompt.PROCESSING_TRANSACTION);
            }
        }
    }
}
