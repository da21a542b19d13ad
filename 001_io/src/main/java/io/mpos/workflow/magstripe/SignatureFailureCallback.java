/*
 * Voids the workflow's transaction when the signature step that follows a pending payment reports
 * an error.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;

final class SignatureFailureCallback extends TransactionCallbacks {

    private UsMagstripeWorkflow workflow;

    SignatureFailureCallback(UsMagstripeWorkflow workflow){
        this.workflow = workflow;
    }

    @Override
    public void failure(MposError e) {
        this.workflow.voidTransaction();
    }
}
