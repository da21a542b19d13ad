/*
 * Voids the workflow's transaction when the customer identification step reports an error, so the
 * payment is never finalized.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;

final class IdentificationFailureCallback extends TransactionCallbacks {

    private UsMagstripeWorkflow workflow;

    IdentificationFailureCallback(UsMagstripeWorkflow workflow){
        this.workflow = workflow;
    }

    @Override
    public void failure(MposError e) {
        this.workflow.voidTransaction();
    }
}
