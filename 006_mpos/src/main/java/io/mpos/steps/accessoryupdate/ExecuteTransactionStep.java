/*
 * Runs a transaction on an accessory through the Provider and reports its final outcome once
 * through a StepCallback. execute registers a TransactionListener and a ProviderComponentListener
 * and then starts the transaction. The component listener maps provider transaction states to
 * process states on the context's state notifier and forwards reader display text, while the
 * transaction listener ends the step. Every ending path tears down, which unregisters both
 * listeners and clears the transaction and abort flag, before delivering an ExecuteResult.
 * requestAbort forwards an abort to the provider and sets a user-abort flag that the transaction
 * listener checks.
 */
package io.mpos.steps.accessoryupdate;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.messages.ProcessContext;
import io.mpos.utils.LocalizationUtils;
import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.DefaultProviderComponentListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

public class ExecuteTransactionStep extends BaseProcessStep implements Abortable {

    private final Provider provider;
    private final ProviderComponentListener providerComponentListener;
    private StepCallback<ExecuteResult> listener;
    private Transaction transaction;
    /**
     * Set only by requestAbort and reset by teardown. It blocks a second abort request and
     * suppresses the plain aborted callback.
     */
    private boolean userAborted;

    private final TransactionListener transactionListener = new TransactionListener() {
        @Override
        public void onTransactionApproved(Transaction transaction) {
            // Approved and declined both end as SUCCESS. The result status only says the
            // transaction reached a final outcome; the transaction itself holds which one.
            completeSuccess(transaction);
        }

        @Override
        public void onTransactionDeclined(Transaction transaction) {
            completeSuccess(transaction);
        }

        @Override
        public void onTransactionAborted(Transaction transaction) {
            // an abort requested through this step completes via the abort callbacks
            if(!userAborted) {
                completeSuccess(transaction);
            }
        }

        @Override
        public void onTransactionFailure(Transaction transaction, MposError error) {
            // Only the failure and abort-failure callbacks produce a FAILED result.
            completeFailure(transaction, error);
        }

        @Override
        public void onTransactionActionRequired(Transaction transaction, TransactionAction requiredAction, TransactionActionSupport callback) {

        }

        @Override
        public void onTransactionAbortSuccess(Transaction transaction) {
            // A successful abort also ends as SUCCESS, carrying the aborted transaction.
            completeSuccess(transaction);
        }

        @Override
        public void onTransactionAbortFailure(Transaction transaction, MposError error) {
            completeFailure(transaction, error);
        }
    };

    public ExecuteTransactionStep(final Provider provider, final ProcessContext context) {
        super("ExecuteTransactionStep", context);
        this.provider = provider;
        // Created once per step and reused on every run; it is added in execute and removed in
        // teardown.
        this.providerComponentListener = new DefaultProviderComponentListener() {
            @Override
            public void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean stateApproved) {
                TransactionProcessDetailsState state = null;
                TransactionProcessDetailsStateDetails details = null;
                // Each waiting state maps to its matching waiting process state.
                // AWAITING_COMPLETION maps to PROCESSING with PROCESSING_COMPLETED, and any other
                // state that has not ended maps to plain PROCESSING.
                switch (transactionState) {
                    case AWAITING_CARD:
                        state = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                        details = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
                        break;
                    case AWAITING_CARD_DATA_INPUT:
                        state = TransactionProcessDetailsState.WAITING_FOR_CARD_DATA_INPUT;
                        details = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_DATA_INPUT;
                        break;
                    case AWAITING_ADDRESS_INPUT:
                        state = TransactionProcessDetailsState.WAITING_FOR_ADDRESS_INPUT;
                        details = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_ADDRESS_INPUT;
                        break;
                    case AWAITING_COMPLETION:
                        state = TransactionProcessDetailsState.PROCESSING;
                        details = TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED;
                        break;
                    case ENDED:
                        // For ENDED, the transaction status decides the result. For example, an
                        // APPROVED transaction whose status details code is APPROVED_PARTIALLY
                        // posts state APPROVED with details APPROVED_PARTIALLY. A status that
                        // matches none of these branches leaves state and details null, and they
                        // are posted as null.
                        if (TransactionStatus.APPROVED.equals(transaction.getStatus())) {
                            state = TransactionProcessDetailsState.APPROVED;
                            details = TransactionProcessDetailsStateDetails.APPROVED;

                            if (transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.APPROVED_PARTIALLY) {
                                details = TransactionProcessDetailsStateDetails.APPROVED_PARTIALLY;
                            }
                        } else if (TransactionStatus.ACCEPTED.equals(transaction.getStatus())) {
                            state = TransactionProcessDetailsState.ACCEPTED;
                            details = TransactionProcessDetailsStateDetails.ACCEPTED;
                        } else if (TransactionStatus.DECLINED.equals(transaction.getStatus())) {
                            state = TransactionProcessDetailsState.DECLINED;
                            details = TransactionProcessDetailsStateDetails.DECLINED;
                        } else if (TransactionStatus.ABORTED.equals(transaction.getStatus())) {
                            state = TransactionProcessDetailsState.ABORTED;
                            details = TransactionProcessDetailsStateDetails.ABORTED;
                        } else if (TransactionStatus.ERROR.equals(transaction.getStatus())) {
                            state = TransactionProcessDetailsState.FAILED;
                            details = TransactionProcessDetailsStateDetails.FAILED;
                        } else if (TransactionStatus.INCONCLUSIVE.equals(transaction.getStatus())) {
                            state = TransactionProcessDetailsState.INCONCLUSIVE;
                            details = TransactionProcessDetailsStateDetails.INCONCLUSIVE;
                        }
                        break;
                    default:
                        state = TransactionProcessDetailsState.PROCESSING;
                        details = TransactionProcessDetailsStateDetails.PROCESSING;
                        break;
                }
                // Each state change also hands the latest transaction to the notifier, before the
                // state is posted.
                context.getStateNotifier().setTransaction(transaction);
                context.getStateNotifier().postState(state, details);
            }

            @Override
            public void onDisplayUpdate(String[] displayLines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport support) {
                // Display text is forwarded only while the process is in one of the waiting or
                // processing details listed. After an approval, a decline or any other end state,
                // it is dropped.
                final TransactionProcessDetailsStateDetails currentStateDetails = context.getStateNotifier().getDetails().getStateDetails();
                switch (currentStateDetails) {
                    case PROCESSING_WAITING_FOR_ADDRESS_INPUT:
                    case PROCESSING_WAITING_FOR_CARD_DATA_INPUT:
                    case PROCESSING_WAITING_FOR_CARD_PRESENTATION:
                    case PROCESSING:
                    case PROCESSING_COMPLETED:
                        context.getStateNotifier().postDetailsWithInformation(context.getStateNotifier().getDetails().getStateDetails(), LocalizationUtils.trimAll(displayLines));
                        break;
                    default:
                        // NOOP
                }
            }
        };
    }

    /**
     * start throws if a previous run has not been torn down. Both listeners are registered before
     * startTransaction so that callbacks raised during that call reach this step.
     */
    public void execute(Transaction transaction, Accessory accessory, StepCallback<ExecuteResult> listener) {
        super.start();

        this.listener = listener;
        this.transaction = transaction;

        provider.addTransactionListener(transactionListener);
        provider.addProviderComponentListener(providerComponentListener);

        startTransaction(transaction, accessory);
    }

    @Override
    public boolean requestAbort() {
        // Returns false for a repeated request, and for a transaction that is missing or reports
        // that it cannot be aborted. Only the first accepted request calls abortTransaction.
        if(this.userAborted) {
            return false;
        }

        if(canBeAborted()) {
            userAborted = true;
            provider.abortTransaction(this.transaction);
            return true;
        }

        return false;
    }

    @Override
    public boolean canBeAborted() {
        // False before execute and after teardown, since teardown nulls the transaction.
        return transaction!=null && transaction.canBeAborted();
    }

    @Override
    protected void teardown() {
        super.teardown();
        this.transaction = null;
        // Resetting userAborted lets the step be reused for a new transaction, with the aborted
        // callback handled normally again.
        this.userAborted = false;
        provider.removeProviderComponentListener(providerComponentListener);
        provider.removeTransactionListener(transactionListener);
    }

    private void startTransaction(Transaction transaction, Accessory accessory) {
        log.traceWithTransaction("startTransaction", transaction);
        provider.startTransaction(transaction, accessory);
    }

    private void completeSuccess(Transaction transaction) {
        log.infoWithTransaction("completedSuccess", transaction);
        teardown();
        // Teardown precedes the callback so the caller can run the step again from inside
        // onResult.
        listener.onResult(new ExecuteResult(ResultStatus.SUCCESS, transaction));
    }

    private void completeFailure(Transaction transaction, MposError error) {
        log.infoWithTransactionAndError("completedFailed", transaction, error);
        teardown();
        // Unlike the abort step's failure result, this one keeps the transaction alongside the
        // error.
        listener.onResult(new ExecuteResult(ResultStatus.FAILED, transaction, error));
    }

    @Override
    public String toString() {
        return "ExecuteTransactionStep{" +
                "provider=" + provider +
                ", providerComponentListener=" + providerComponentListener +
                ", listener=" + listener +
                ", transactionListener=" + transactionListener +
                '}';
    }

    /**
     * Result of one run: the status, the transaction it concerns and, on failure, the error.
     */
    public static class ExecuteResult extends StepResult {
        private Transaction transaction;

        public ExecuteResult(ResultStatus status, Transaction transaction) {
            this.status = status;
            this.transaction = transaction;
        }

        public ExecuteResult(ResultStatus status, Transaction transaction, MposError error) {
            this.status = status;
            this.transaction = transaction;
            this.error = error;
        }

        public Transaction getTransaction() {
            return transaction;
        }
    }
}
