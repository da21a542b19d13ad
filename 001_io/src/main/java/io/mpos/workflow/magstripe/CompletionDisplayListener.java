/*
 * Reacts to the reader showing the final status: success starts DelayedSuccessTask on a Bolts
 * background thread, which sleeps for the approved-prompt timeout and then calls returnSuccess, so
 * the wait does not block this callback; a display failure ends with a terminal error.
 */
package io.mpos.workflow.magstripe;

import bolts.Task;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.TransactionStatusDetailsCodes;

final class CompletionDisplayListener implements GenericOperationSuccessFailureListener {
    private MagstripeChargeWorkflow workflow;

    CompletionDisplayListener(MagstripeChargeWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationSuccess(Object originalData, Object successData) {
        Task.callInBackground(new DelayedSuccessTask(workflow));
    }

    @Override
    public void onOperationFailure(Object originalData, MposError error) {
        workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
    }
}
