/*
 * Handles an error in the merchant's credit/debit selection step by voiding the workflow's
 * transaction; only failure is overridden here.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;

final class CreditDebitFailureCallback extends TransactionCallbacks {

    private UsMagstripeWorkflow workflow;

    CreditDebitFailureCallback(UsMagstripeWorkflow workflow){
        this.workflow = workflow;
    }

    @Override
    public void failure(MposError e) {
        this.workflow.voidTransaction();
    }

}
