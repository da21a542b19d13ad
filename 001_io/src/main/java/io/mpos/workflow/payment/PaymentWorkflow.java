package io.mpos.workflow.payment;

import com.squareup.otto.Bus;

import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.internal.processing.callback.TransactionProcessingCallback;
import io.mpos.internal.workflow.transaction.AccountTransactionWorkflow;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.displayupdate.DefaultDisplayUpdateSupport;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.workflow.card.TransactionLookup;
import io.mpos.workflow.card.TransactionResultCallback;

import java.util.Locale;

/**
 *  workflow which can be used to execute account payments
 */

public final class PaymentWorkflow implements AccountTransactionWorkflow {

    // to measure execution times and performance
    Profiler profiler;

    // to process transactions
    private TransactionOperations transactionProcessor;

    // to look up existing transactions
    TransactionLookup transactionLookup;

    // to get localized texts
    private LocalizationServer localizationServer;

    // to display text
    private Bus bus;

    // holds the transaction object this workflow belongs to
    DefaultTransaction transaction;

    // the locale used for processing and localized texts
    private Locale locale;

    /**
     * Never null-checked here, so startWithAccount must set it before any processing callback
     * fires.
     */
    TransactionListener transactionListener;

    // current state of the workflow
    PaymentWorkflowState workflowState = PaymentWorkflowState.PREPAYMENT;

    public PaymentWorkflow(Profiler profiler,
                           TransactionOperations transactionProcessor,
                           TransactionLookup transactionLookup,
                           LocalizationServer localizationServer,
                           Bus bus) {
        this.profiler = profiler;
        this.transactionProcessor = transactionProcessor;
        this.transactionLookup = transactionLookup;
        this.localizationServer = localizationServer;
        this.bus = bus;
    }

    /**
     * t must be a DefaultTransaction, or the cast throws ClassCastException before any state
     * changes.
     */
    @Override
    public final void startWithAccount(final Transaction t,
                                 final AccountParameters accountParameters,
                                 final Locale locale,
                                 final TransactionListener listener) {
        // cast to DefaultTransaction
       transaction = (DefaultTransaction) t;

        this.locale = locale;
        transactionListener = listener;
        // inform transaction that it has been submitted to
        // the workflow
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        /*
         * start transaction processing logic
         */

        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting transaction execution");

        transactionProcessor.authorizeTransaction(transaction,
                accountParameters,
                locale,
              new TransactionProcessingCallback() {
                  @Override
                  public final void success(final Transaction result) {

                      // The measurement started before authorizeTransaction is closed on both the
                      // success and the failure path.
                      profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "transaction execution, transaction identifier '" + result.getIdentifier() + "'");

                      // Merge before handleTransactionStatus, which reads the status from the
                      // local transaction, not from result.
                      transaction.mergeWithTransaction(result);

                      handleTransactionStatus();
                  }

                  @Override
                  public final void failure(final Transaction result, final MposError error) {

                      profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, error.toString());

                      // Merged first so the listener receives whatever the processor returned
                      // along with the error.
                      transaction.mergeWithTransaction(result);

                      handleExecutionFailure(error);
                  }
              });
    }


    @Override
    public final boolean canBeAborted() {
        // Aborting is possible only while a lookup for a PENDING transaction runs. Before
        // authorization returns, during an abort, and after the end, abort is refused.
        if (workflowState == PaymentWorkflowState.IN_PAYMENT ) {
            return true;
        }
        return false;
    }

    @Override
    public final void abort(final SimpleCallback callback ) {

        if (canBeAborted()) {
            // Set before the void request so that a second abort call fails with
            // TRANSACTION_NO_LONGER_ABORTABLE.
            workflowState = PaymentWorkflowState.ABORT;

            // show aborting message
            String[] abortingOnDisplay = localizationServer.getCenteredLocalizationArray(locale,
                    LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE,
                    LocalizationPrompt.TRANSACTION_ABORTING);
            // send display update to accessory via event bus
            bus.post(new AccessoryDisplayedTextUpdateBusEvent(abortingOnDisplay,
                    DisplayUpdateType.TEXT,
                    new DefaultDisplayUpdateSupport(null)));

            // set transaction status and abort reason
            transaction.setStatus(TransactionStatus.ABORTED);
            // Status and code are set before the void request, so they stay in place even if the
            // void fails.
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);

            transactionProcessor.voidTransaction(transaction,
                    locale,
                    new TransactionProcessingCallback() {
                        @Override
                        public final void success(final Transaction result) {
                            // handle successful abort
                            workflowState = PaymentWorkflowState.POST_PAYMENT;
                            // The caller's callback succeeds before the lookup is told and before
                            // the listener sees the abort.
                            callback.success();
                            /*
                            report the abort to the transaction lookup
                             */

                            transactionLookup.reportAborted(result.getIdentifier());

                            transaction.mergeWithTransaction(result);
                            transaction.propagateStateChange(TransactionState.ENDED);

                            transactionListener.onTransactionAborted(transaction);

                        }

                        // workflowState goes back to IN_PAYMENT: the lookup still runs and ends
                        // the workflow, and the abort may be tried again. The transaction
                        // listener is not notified here.
                        @Override
                        public final void failure(final Transaction result, final MposError error) {
                            // handle abort failure
                            workflowState = PaymentWorkflowState.IN_PAYMENT;
                            callback.failure(error);
                        }
                    });
        }
        else {
            callback.failure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
        }

    }

    @Override
    public final void abortAsResultOfAccessoryDisconnect() {

    }

    /**
     * Handles the transaction status after execution or lookup.
     */
    private void handleTransactionStatus() {

            // Runs after authorization and after every lookup. Every listed status except ABORTED
            // and PENDING ends the transaction and notifies the listener once.
            switch(transaction.getStatus()) {
                // A lookup reporting ABORTED is left to the void callback in abort, which ends the
                // transaction and notifies the listener.
                case ABORTED:
                    // abort logic will handle this
                    break;
                case APPROVED:
                    // positive result
                    /*
                     * workflow is finished, transaction state
                     * needs to be updated
                     */
                    workflowState = PaymentWorkflowState.POST_PAYMENT;
                    transaction.propagateStateChange(TransactionState.ENDED);
                    // no error
                    transactionListener.onTransactionApproved(transaction);

                    break;
                case DECLINED:
                    // negative result
                   /*
                     * workflow is finished, transaction state
                     * needs to be updated
                     */
                    workflowState = PaymentWorkflowState.POST_PAYMENT;
                    transaction.propagateStateChange(TransactionState.ENDED);

                    transactionListener.onTransactionDeclined(transaction);
                    break;
                case PENDING:
                    /*
                 * workflow is not finished yet, lookup
                 * needs to be triggered
                 *
                 * - execute transaction lookup
                 * - on success : process transaction status update
                 * - on failure: inform transaction listener
                 */

                    workflowState = PaymentWorkflowState.IN_PAYMENT;

                    // update transaction state
                    transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

                    // Each PENDING result triggers another lookup, so this repeats for as long as
                    // lookups keep returning PENDING.
                    transactionLookup.lookupTransaction(transaction.getIdentifier(), new TransactionResultCallback() {
                        @Override
                        public final void onTransactionSuccess(final Transaction result) {
                            // While an abort's void runs, the outcome is looked up again: a
                            // successful void cancels that lookup, a failed one lets it end the
                            // workflow.
                            if (workflowState == PaymentWorkflowState.ABORT) {
                                transactionLookup.lookupTransaction(transaction.getIdentifier(), this);
                                return;
                            }
                            if (workflowState != PaymentWorkflowState.IN_PAYMENT) {
                                return;
                            }
                            transaction.mergeWithTransaction(result);
                            handleTransactionStatus();

                        }

                        @Override
                        public final void onTransactionFailure(final MposError error) {
                            if (workflowState == PaymentWorkflowState.ABORT) {
                                transactionLookup.lookupTransaction(transaction.getIdentifier(), this);
                                return;
                            }
                            if (workflowState != PaymentWorkflowState.IN_PAYMENT) {
                                return;
                            }
                            handleExecutionFailure(error);
                        }
                    });

            break;
            // The listener receives the error stored on the transaction, not a new one.
            case ERROR:
                // transaction execution failed
                // the transaction holds the error
                workflowState = PaymentWorkflowState.POST_PAYMENT;

                /*
                 * workflow is finished, transaction state
                 * needs to be updated
                */
                transaction.propagateStateChange(TransactionState.ENDED);

                transactionListener.onTransactionFailure(transaction, transaction.getError());
                break;

                // These statuses end the workflow as an INTERNAL_INCONSISTENCY failure.
                case INITIALIZED:
                case INCONCLUSIVE:
                case UNKNOWN:

                workflowState = PaymentWorkflowState.POST_PAYMENT;
               /*
                 * workflow is finished, transaction state
                 * needs to be updated
                */
                transaction.propagateStateChange(TransactionState.ENDED);

                // unexpected status
                // inform transaction listener
                transactionListener.onTransactionFailure(
                        transaction,
                        new DefaultMposError(
                                ErrorType.INTERNAL_INCONSISTENCY,
                                "Unexpected transaction state at this point"));

                break;
                // Any other status leaves the workflow state and the transaction unchanged, and
                // the listener is not notified.
                default:
                    break;
            }
    }

    /**
     * Only server failures change the status, to INCONCLUSIVE with the error attached. Other
     * errors keep whatever status was merged. Either way the listener receives the error passed
     * in.
     */
    private void handleExecutionFailure(final MposError error) {
        /*
        if the error is definitely caused by a server
        error set the transaction status to inconclusive
         */
        if (BidirectionalMap.isServerFailure(error)) {
            transaction.setStatus(TransactionStatus.INCONCLUSIVE);
            transaction.setError(error);
        }
        /*
         * workflow is finished, transaction state
         * needs to be updated
        */
        workflowState = PaymentWorkflowState.POST_PAYMENT;

        // As on every terminal path, ENDED is set before the listener is notified.
        transaction.propagateStateChange(TransactionState.ENDED);
        transactionListener.onTransactionFailure(transaction, error);
    }

}
