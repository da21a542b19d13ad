/*
 * Drives one payment through a remote transaction service. start either verifies a new account or
 * authorizes a looked-up one, and handleTransactionStatus then turns the merged status into a
 * listener callback, or starts status polling for PENDING. The state field gates abort: only
 * IN_PAYMENT, which is set while polling, lets abort send a merchant-aborted completion. A server
 * failure during execution, polling or abort triggers a lookup of the transaction before the code
 * picks the success path or the error path. Every callback merges its result into the one held
 * DefaultTransaction, so later decisions read that merged record.
 */
package io.mpos.payment.workflow.execution;

import com.squareup.otto.Bus;

import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.core.TransactionService;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.payment.support.PollListener;
import io.mpos.payment.support.PollingController;
import io.mpos.payment.workflow.request.TransactionLookup;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.service.callback.AccountCallback;
import io.mpos.provider.service.callback.CompletionCallback;
import io.mpos.shared.accessories.displayupdate.DefaultDisplayUpdateSupport;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.callbacks.OperationCallback;
import io.mpos.transactions.callbacks.TransactionCallback;
import io.mpos.workflow.transaction.TransactionWorkflow;

import java.util.Locale;

public class PaymentWorkflow implements TransactionWorkflow {

    private Profiler profiler;
    private TransactionService processor;
    private LocalizationServer localization;
    private TransactionLookup transactionLookup;
    private PollingController statusPoller;
    /**
     * Cast copy of the transaction given to start; every callback and status check reads and
     * merges into this object, so start must run before anything else uses it.
     */
    private DefaultTransaction transaction;
    private Locale locale;
    private TransactionListener listener;

    private Bus bus;

    /**
     * Starts as PREPAYMENT, becomes IN_PAYMENT while polling, POST_PAYMENT once ended, and ABORT
     * while an abort request runs; a failed abort goes back to IN_PAYMENT through awaitCompletion.
     */
    private PaymentWorkflowState state;

    public PaymentWorkflow(Profiler profiler, TransactionService processor, PollingController statusPoller, LocalizationServer localization, Bus bus) {
        this.state = PaymentWorkflowState.PREPAYMENT;

        this.profiler = profiler;
        this.processor = processor;
        this.statusPoller = statusPoller;
        this.localization = localization;
        // Built on the same processor, so recovery lookups go to the service that ran the failed
        // call.
        this.transactionLookup = new TransactionLookup(processor);
        this.bus = bus;
    }

    @Override
    public void start(Transaction transaction, AccountParameters accountParameters, Locale locale, TransactionListener listener) {
        // start requires a DefaultTransaction; any other Transaction implementation fails here
        // with ClassCastException.
        this.transaction = (DefaultTransaction) transaction;
        this.locale = locale;
        this.listener = listener;

        // A transaction that was already looked up skips account verification and goes straight to
        // authorization.
        if (this.transaction.isTransactionLookedUp()) {
            resumeLookedUp(accountParameters);

        } else {
            startExecution(accountParameters);

        }
    }

    @Override
    public void abort(OperationCallback callback) {
        // Calling abort before start, or after the transaction ended, fails at once through the
        // callback and leaves the transaction untouched.
        if (canBeAborted()) {
            // ABORT is set before the request goes out so that poll results arriving in the
            // meantime are dropped in onResult.
            this.state = PaymentWorkflowState.ABORT;
            abortTransaction(callback);

        } else {
            callback.failure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));

        }
    }

    @Override
    public boolean canBeAborted() {
        return this.state == PaymentWorkflowState.IN_PAYMENT;
    }

    /**
     * Empty: an accessory disconnect changes neither the state nor the transaction, and the
     * listener is not told.
     */
    @Override
    public void abortAsResultOfAccessoryDisconnect() {

    }

    /**
     * New transactions are verified; both this and resumeLookedUp open the execute measurement
     * that processorListener closes.
     */
    private void startExecution(AccountParameters authorization) {
        this.transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        this.profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting transaction execution");

        this.processor.verifyAccount(this.transaction, authorization, this.locale, this.processorListener);
    }

    private void resumeLookedUp(AccountParameters authorization) {
        this.transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        this.profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting transaction execution");

        this.processor.authorizeAccount(this.transaction, authorization, this.locale, this.processorListener);
    }

    /**
     * Shared by verifyAccount and authorizeAccount. Both branches close the execute measurement
     * and merge the returned transaction first, so the status check or error handling reads the
     * service's answer.
     */
    private AccountCallback processorListener = new AccountCallback() {
        @Override
        public void success(Transaction transaction) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "transaction execution, transaction identifier '" + transaction.getIdentifier() + "'");

            PaymentWorkflow.this.transaction.mergeWithTransaction(transaction);

            handleTransactionStatus();
        }

        @Override
        public void failure(Transaction transaction, MposError error) {
            profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, error.toString());

            PaymentWorkflow.this.transaction.mergeWithTransaction(transaction);

            handleError(error);
        }
    };

    /**
     * Maps the merged status to the workflow outcome: APPROVED, DECLINED and ERROR end the
     * transaction and call the matching listener method, and PENDING keeps the payment open by
     * polling.
     */
    private void handleTransactionStatus() {
        switch (transaction.getStatus()) {
            case APPROVED:
                this.state = PaymentWorkflowState.POST_PAYMENT;

                this.transaction.propagateStateChange(TransactionState.ENDED);

                this.listener.onTransactionApproved(this.transaction);
                return;

            case DECLINED:
                this.state = PaymentWorkflowState.POST_PAYMENT;

                this.transaction.propagateStateChange(TransactionState.ENDED);

                this.listener.onTransactionDeclined(this.transaction);
                return;

            case ERROR:
                this.state = PaymentWorkflowState.POST_PAYMENT;

                this.transaction.propagateStateChange(TransactionState.ENDED);

                this.listener.onTransactionFailure(this.transaction, this.transaction.getError());
                return;

            // No state change and no listener call; onTransactionAborted is reported only from the
            // abort path.
            case ABORTED:
                return;

            case PENDING:
                awaitCompletion();
                return;

            // Also reached after a recovery lookup whose merge left the INCONCLUSIVE status set by
            // recoverFromFailure, which then ends as an INTERNAL_INCONSISTENCY failure.
            case INCONCLUSIVE:
            case INITIALIZED:
            case UNKNOWN:
                this.state = PaymentWorkflowState.POST_PAYMENT;

                this.transaction.propagateStateChange(TransactionState.ENDED);

                this.listener.onTransactionFailure(this.transaction, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Unexpected transaction state at this point"));
                return;

            // Any other status leaves the state and the listener untouched.
            default:
                return;

        }
    }

    /**
     * Setting IN_PAYMENT here is what makes the transaction abortable. Each poll result is merged
     * and evaluated again, and a further PENDING result comes back here and calls startPolling
     * again with the same identifier.
     */
    private void awaitCompletion() {
        this.state = PaymentWorkflowState.IN_PAYMENT;

        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        this.statusPoller.startPolling(this.transaction.getIdentifier(), new PollListener() {

            @Override
            public void onResult(Transaction transaction) {
                // Results that arrive while an abort runs are discarded, so they cannot overwrite
                // the ABORTED status that abortTransaction set locally.
                if (state == PaymentWorkflowState.ABORT) {
                    return;
                }
                PaymentWorkflow.this.transaction.mergeWithTransaction(transaction);

                handleTransactionStatus();
            }

            @Override
            public void onError(MposError error) {
                // Poll errors take the same recovery path as execution errors.
                handleError(error);
            }

        });
    }

    private void handleError(MposError error) {
        // For a server failure the transaction is looked up and the merged result is evaluated
        // again. If the lookup also fails, the transaction ends with the lookup's error, not the
        // original one.
        if (BidirectionalMap.isServerFailure(error)) {
            recoverFromFailure(this.transaction, error, Profiler.Category.TRANSACTION_PROCESSING_EXECUTE_RECOVERY, new TransactionCallback() {

                @Override
                public void onTransaction(Transaction transaction) {
                    handleTransactionStatus();
                }

                @Override
                public void onError(MposError error) {
                    failTransaction(error);
                }

            });

        } else {
            failTransaction(error);

        }
    }

    private void recoverFromFailure(final Transaction transaction, MposError error, final Profiler.Category category, final TransactionCallback callback) {
        // This marks the held transaction, not the parameter, as INCONCLUSIVE and stores the
        // error; a failed lookup leaves both in place.
        this.transaction.setStatus(TransactionStatus.INCONCLUSIVE);
        this.transaction.setError(error);

        this.profiler.beginMeasurement(category, "trying to recover from failed call, now querying transaction to continue");

        // The identifier comes from the parameter. A successful result is merged into the held
        // transaction before the callback runs.
        this.transactionLookup.lookupTransaction(transaction.getIdentifier(), this.locale, new TransactionCallback() {

            @Override
            public void onTransaction(Transaction transaction) {
                profiler.endMeasurement(category, "lookup transaction successful, continuing with successful flow");

                PaymentWorkflow.this.transaction.mergeWithTransaction(transaction);

                // The execute path ignores this argument and reads the merged held transaction,
                // while the abort path passes it to finishTransaction.
                callback.onTransaction(transaction);
            }

            @Override
            public void onError(MposError error) {
                profiler.endMeasurementWithError(category, "lookup transaction failed, continuing with error flow");

                callback.onError(error);
            }

        });
    }

    /**
     * Every non-recovered failure ends here: POST_PAYMENT, then ENDED, then onTransactionFailure
     * with the given error.
     */
    private void failTransaction(MposError error) {
        this.state = PaymentWorkflowState.POST_PAYMENT;

        this.transaction.propagateStateChange(TransactionState.ENDED);

        this.listener.onTransactionFailure(this.transaction, error);
    }

    /**
     * The ABORTED status and the merchant-aborted code are set locally before completeTransaction,
     * so the service receives them in the request.
     */
    private void abortTransaction(final OperationCallback callback) {
        showAbortingMessage();

        this.transaction.setStatus(TransactionStatus.ABORTED);
        this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);

        this.processor.completeTransaction(this.transaction, this.locale, new CompletionCallback() {

            @Override
            public void success(Transaction transaction) {
                finishTransaction(transaction);

                // The caller's OperationCallback is told before the listener receives
                // onTransactionAborted.
                callback.success();
                PaymentWorkflow.this.listener.onTransactionAborted(PaymentWorkflow.this.transaction);
            }

            @Override
            public void failure(final Transaction transaction, MposError error) {
                // After a server failure, any successful lookup counts as a completed abort,
                // whatever status it returns.
                if (BidirectionalMap.isServerFailure(error)) {
                    recoverFromFailure(transaction, error, Profiler.Category.TRANSACTION_PROCESSING_VOID_RECOVERY, new TransactionCallback() {

                        @Override
                        public void onTransaction(Transaction recovered) {
                            finishTransaction(recovered);

                            callback.success();
                            PaymentWorkflow.this.listener.onTransactionAborted(PaymentWorkflow.this.transaction);
                        }

                        @Override
                        public void onError(MposError error) {
                            resumeAfterFailedAbort();
                            callback.failure(error);
                            // The listener receives the transaction the service returned with the
                            // failure, not the held one.
                            PaymentWorkflow.this.listener.onTransactionAbortFailure(transaction, error);
                        }

                    });

                } else {
                    resumeAfterFailedAbort();
                    callback.failure(error);
                    PaymentWorkflow.this.listener.onTransactionAbortFailure(transaction, error);

                }
            }

        });
    }

    /**
     * Poll results are dropped while the abort runs, so a failed abort polls anew.
     */
    private void resumeAfterFailedAbort() {
        // Stops the current poll for the identifier; awaitCompletion then sets IN_PAYMENT again,
        // so abort can be retried, and starts a new poll.
        this.statusPoller.stopPolling(this.transaction.getIdentifier());
        awaitCompletion();
    }

    /**
     * Stops polling, merges the final result and propagates ENDED; state becomes POST_PAYMENT, so
     * canBeAborted returns false from then on.
     */
    private void finishTransaction(Transaction transaction) {
        this.state = PaymentWorkflowState.POST_PAYMENT;

        this.statusPoller.stopPolling(transaction.getIdentifier());

        this.transaction.mergeWithTransaction(transaction);
        this.transaction.propagateStateChange(TransactionState.ENDED);
    }

    private void showAbortingMessage() {
        // Builds centered, localized lines for TRANSACTION_ABORTING in the workflow locale and
        // posts them on the bus as a text display update; whichever subscriber handles the event
        // puts them on the accessory.
        String[] text = this.localization.getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(LocalizationPrompt.TRANSACTION_ABORTING)
                .locale(this.locale)
                .build());
        this.bus.post(new AccessoryDisplayedTextUpdateBusEvent(text, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(null)));

    }

}
