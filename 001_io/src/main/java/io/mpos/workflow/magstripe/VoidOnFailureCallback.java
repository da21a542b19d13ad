/*
 * Failure handler for the signature selection fragment started in ExecutionCallback.pending; any
 * failure voids the transaction, ignoring the error passed in.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;

final class VoidOnFailureCallback extends TransactionCallbacks {
    private MagstripeChargeWorkflow workflow;

    VoidOnFailureCallback(MagstripeChargeWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void failure(MposError error) {
        workflow.voidTransaction();
    }
}
