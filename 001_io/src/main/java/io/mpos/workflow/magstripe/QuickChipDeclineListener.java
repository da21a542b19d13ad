/*
 * Callbacks for the on-device authorization started in onlineAuthorization. Success needs no
 * action here, while a failure errors the transaction with ERROR_TERMINAL_ERROR.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.workflow.callbacks.TransactionCallbacks;

/* package */ final class QuickChipDeclineListener extends TransactionCallbacks {

    private QuickChipIccWorkflow workflow;

    /* package */ QuickChipDeclineListener(QuickChipIccWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success() {

    }

    @Override
    public void failure(MposError error) {
        workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
    }
}
