/*
 * Asks the provider to abort a transaction and reports the outcome once through a StepCallback.
 * abort registers an inner TransactionListener and then calls Provider.abortTransaction. The
 * provider's aborted or abort-success callbacks end in completeSuccess, and its failure or
 * abort-failure callbacks end in completeFailure. Both paths tear down first, which removes the
 * listener and clears the started flag, and only then deliver an AbortTransactionResult.
 */
package io.mpos.steps.accessoryupdate;

import io.mpos.messages.ProcessContext;
import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

public class AbortTransactionStep extends BaseProcessStep {

    private final Provider provider;
    private StepCallback<AbortTransactionResult> listener;

    /**
     * Approved, declined and action-required events are ignored, so only an abort or failure
     * outcome finishes this step.
     */
    private final TransactionListener transactionListener = new TransactionListener() {
        @Override
        public void onTransactionApproved(Transaction transaction) {
        }

        @Override
        public void onTransactionDeclined(Transaction transaction) {
        }

        @Override
        public void onTransactionAborted(Transaction transaction) {
            completeSuccess(transaction);
        }

        @Override
        public void onTransactionFailure(Transaction transaction, MposError error) {
            completeFailure(transaction, error);
        }

        @Override
        public void onTransactionActionRequired(Transaction transaction, TransactionAction requiredAction, TransactionActionSupport callback) {
        }

        @Override
        public void onTransactionAbortSuccess(Transaction transaction) {
            completeSuccess(transaction);
        }

        @Override
        public void onTransactionAbortFailure(Transaction transaction, MposError error) {
            completeFailure(transaction, error);
        }
    };

    public AbortTransactionStep(Provider provider, ProcessContext context) {
        super("AbortTransactionStep", context);
        this.provider = provider;
    }

    /**
     * start throws if the step is already running, so a second abort call must wait for the first
     * to complete. The listener is added before abortTransaction so that a callback fired during
     * that call still reaches this step.
     */
    public void abort(Transaction transaction, AbortReason abortReason, StepCallback<AbortTransactionResult> listener) {
        super.start();
        this.listener = listener;
        provider.addTransactionListener(transactionListener);
        provider.abortTransaction(transaction,abortReason);
    }

    @Override
    protected void teardown() {
        super.teardown();
        provider.removeTransactionListener(transactionListener);
    }

    private void completeSuccess(Transaction transaction) {
        log.infoWithTransaction("completedSuccess", transaction);
        teardown();
        // Teardown runs before the result is delivered, so the caller may start the step again
        // from inside onResult without hitting the already-started check.
        listener.onResult(new AbortTransactionResult(ResultStatus.SUCCESS, transaction));
    }

    private void completeFailure(Transaction transaction, MposError error) {
        log.infoWithTransactionAndError("completedFailed", transaction, error);
        teardown();
        // The failure result carries the error but no transaction.
        listener.onResult(new AbortTransactionResult(ResultStatus.FAILED, error));
    }

    @Override
    public String toString() {
        return "AbortTransactionStep{" +
                "provider=" + provider +
                ", listener=" + listener +
                ", transactionListener=" + transactionListener +
                '}';
    }

    public static class AbortTransactionResult extends StepResult {
        private Transaction transaction;

        public AbortTransactionResult(ResultStatus status, MposError error) {
            this.status = status;
            this.error = error;
        }

        public AbortTransactionResult(ResultStatus status, Transaction transaction) {
            this.status = status;
            this.transaction = transaction;
        }
    }
}
