/*
 * Sends the completion for a transaction to the service and succeeds only when the merged result
 * is DECLINED or ERROR; any other status fails with TRANSACTION_ERROR. It propagates
 * AWAITING_COMPLETION before the request and does nothing once the step is in ABORT.
 */
package io.mpos.payment.workflow.request;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.provider.service.callback.CompletionCallback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.payment.workflow.magstripe.PaymentWorkflowContext;

public class OnlineCompletionStep extends AbstractWorkflowStep {

    public OnlineCompletionStep(DefaultTransaction transaction, PaymentWorkflowContext context, TransactionResultAdapter listener) {
        super(transaction, context, listener);
    }

    @Override
    public void execute() {
        runCompletion();
    }

    private void runCompletion() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        // The state change is propagated before the request, so observers see the transaction
        // waiting while the service call runs.
        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        getTransactionProcessor().completeTransaction(this.transaction, getLocale(), new CompletionCallback() {
            @Override
            public void success(Transaction tx) {
                OnlineCompletionStep.this.transaction.mergeWithTransaction(tx);

                // For example, a completion that comes back APPROVED or PENDING fails the step
                // with TRANSACTION_ERROR.
                if (OnlineCompletionStep.this.transaction.getStatus() == TransactionStatus.DECLINED || OnlineCompletionStep.this.transaction.getStatus() == TransactionStatus.ERROR) {
                    onSuccess();

                } else {
                    onFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR));
                }
            }
            @Override
            public void failure(Transaction tx, MposError error) {
                // The returned transaction is merged before failing, unlike ErrorStep, so its
                // status and details replace the held ones.
                OnlineCompletionStep.this.transaction.mergeWithTransaction(tx);

                onFailure(error);
            }
        });
    }

}
