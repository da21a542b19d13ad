/*
 * Maps the outcome of the execute fragment onto the next step of MagstripeChargeWorkflow. Approval
 * shows the status code on the reader and leaves completion to CompletionDisplayListener. Pending
 * leads either to signature or straight to customer identification, and a decline voids. Server
 * failures and being unable to go online both end in errorTransaction, with a status code derived
 * from the error.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;

final class ExecutionCallback extends TransactionCallbacks {
    private MagstripeChargeWorkflow workflow;

    ExecutionCallback(MagstripeChargeWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void approved() {
        PaymentWorkflowHelper.displayStatusCode(workflow.transaction.getAccessory(), new CompletionDisplayListener(workflow), LocalizationPrompt.COMPLETED_WITH_STATUS, workflow.transaction.getStatusDetails().getCode(), workflow.transaction.getType().isRefund());
    }

    @Override
    public void replaced(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {
    }

    @Override
    public void pending() {
        Log.t("PaymentMagstripeChargeWorkflow", "getSignature");

        if (!PaymentWorkflowHelper.isSignatureRequired(workflow.transaction)) {
            Log.d("PaymentMagstripeChargeWorkflow", "No signature required, skipping for now");
            workflow.identifyCustomer();
        } else {
            // Both branches end in POST_PAYMENT: this one sets it before the signature fragment,
            // and identifyCustomer sets it itself.
            workflow.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
            // The fragment is stored on the workflow as its current step; an accepted or rejected
            // signature goes to SignatureVerificationCallback, and a fragment failure goes to
            // VoidOnFailureCallback, which voids.
            workflow.workflowFragment = workflow.getFragmentFactory().createSelectionFragment(workflow.transaction, workflow, new SignatureVerificationCallback(workflow), new VoidOnFailureCallback(workflow));
            workflow.workflowFragment.execute();
        }
    }

    @Override
    public void decline() {
        workflow.voidTransaction();
    }

    @Override
    public void unableToGoOnline(MposError error) {
        workflow.errorTransaction(workflow.getStatusDetailsCodeForServerError(error, workflow.transaction), error);
    }

    @Override
    public void failure(MposError error) {
        workflow.errorTransaction(workflow.getStatusDetailsCodeForServerError(error, workflow.transaction), error);
    }
}
