/*
 * Receives the result of the online request started from the declined callback in
 * QuickChipCardProcessingListener. approved and pending run the same checks. On the external
 * route, only a PENDING status continues to checkSignature. On the internal route, PENDING
 * continues to checkSignature, APPROVED or ACCEPTED ends at once with success, and any other
 * status declines. Server declines void through declineTransaction, and errors are mapped to a
 * status code before the transaction is ended.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.workflow.callbacks.TransactionCallbacks;

/* package */ final class QuickChipOnlineListener extends TransactionCallbacks {

    private QuickChipIccWorkflow workflow;

    /* package */ QuickChipOnlineListener(QuickChipIccWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void approved() {
        Log.d("QuickChipICCWorkflow", "Transaction approved online.");

        // For example, an external-route transaction reported as APPROVED is not treated as
        // finished: its status is not PENDING, so it is declined.
        if (workflow.transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
            Log.d("QuickChipICCWorkflow", "Transaction approved online - Route external");
            if (workflow.transaction.getStatus() != TransactionStatus.PENDING) {
                // error
                workflow.declineTransaction();
            } else {
                workflow.checkSignature();
            }
        } else {
            Log.d("QuickChipICCWorkflow", "Transaction approved online - Route internal");
            // PENDING still goes through signature and identification, while APPROVED or ACCEPTED
            // skips both.
            if (workflow.transaction.getStatus() == TransactionStatus.PENDING) {
                workflow.checkSignature();
            } else if (workflow.transaction.getStatus() == TransactionStatus.APPROVED || workflow.transaction.getStatus() == TransactionStatus.ACCEPTED) {
                // The states are moved to POST_PAYMENT and AWAITING_COMPLETION before
                // returnSuccess, which then waits for card removal.
                workflow.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
                workflow.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
                workflow.returnSuccess();
            } else {
                // error
                workflow.declineTransaction();
            }
        }
    }

    @Override
    public void pending() {
        // The log text and branches match approved, so a pending result follows the same decision
        // table.
        Log.d("QuickChipICCWorkflow", "Transaction approved online.");

        if (workflow.transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
            Log.d("QuickChipICCWorkflow", "Transaction approved online - Route external");
            if (workflow.transaction.getStatus() != TransactionStatus.PENDING) {
                // error
                workflow.declineTransaction();
            } else {
                workflow.checkSignature();
            }
        } else {
            Log.d("QuickChipICCWorkflow", "Transaction approved online - Route internal");
            if (workflow.transaction.getStatus() == TransactionStatus.PENDING) {
                workflow.checkSignature();
            } else if (workflow.transaction.getStatus() == TransactionStatus.APPROVED  || workflow.transaction.getStatus() == TransactionStatus.ACCEPTED) {
                workflow.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
                workflow.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
                workflow.returnSuccess();
            } else {
                // error
                workflow.declineTransaction();
            }
        }
    }

    @Override
    public void decline() {
        // An online decline copies the AAC tags and voids through declineTransaction.
        workflow.declineTransaction();
    }

    /**
     * A replaced transaction is not acted on here.
     */
    @Override
    public void replaced(DefaultTransaction mposTransaction, DefaultTransaction previousTransaction) {

    }

    @Override
    public void failure(MposError error) {
        // The status code is derived from the server error by the workflow's
        // getStatusDetailsCodeForServerError.
        workflow.errorTransaction(workflow.getStatusDetailsCodeForServerError(error, workflow.transaction), error);
    }

    @Override
    public void unableToGoOnline(MposError error) {
        // Not reaching the server ends with ERROR_SERVER_UNAVAILABLE rather than a derived code.
        workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, error);
    }
}
