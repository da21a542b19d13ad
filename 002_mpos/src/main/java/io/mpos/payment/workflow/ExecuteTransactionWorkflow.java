/*
 * Executes a transaction with the transaction processor and reports the outcome to the controller.
 * start marks the transaction as awaiting execution and shows a prompt: authorizing or completing
 * for NFC payments, processing otherwise. Each prompt's success callback calls dispatchExecute,
 * which picks processTransaction or submitTransaction by the execute route; the result callbacks
 * merge the returned transaction into the shared transaction field and then either report the
 * error or hand over to handleExecuteResult, which maps the merged status to one controller
 * callback. Every step and notification returns early once the inherited status field has been set
 * to ABORT by abort().
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.cache.ErrorClassifier;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.workflow.nfc.PaymentWorkflow;

/**
 * Payment Workflow controlling the EXECUTE flow, namely to execute a given transaction with the transaction processor.
 */
public class ExecuteTransactionWorkflow extends AbstractPaymentWorkflow {

    /**
     * Creates the execute workflow.
     * 
     * @param transaction
     *            valid transaction stub
     * @param provider
     *            valid default provider instance
     * @param accessoryHandler
     *            an accessory handler instance, can be null
     * @param controller
     *            a valid workflow callback handler
     */
    public ExecuteTransactionWorkflow(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow accessoryHandler, EmptyWorkflowCallback controller) {
        super(transaction, provider, accessoryHandler, controller);
    }

    @Override
    public void start() {
        // This measurement is ended in the processor callbacks, and ended again with an error by
        // fail or notifyOnlineUnavailable.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting execute fragment for transaction");

        // start has no abort check of its own, so this state change happens even after abort();
        // the prompt methods are where further work stops.
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        // NFC payments show an authorizing or completing prompt instead of the processing prompt
        if (isNfcPayment()) {
            // online approvals and refunds are authorized, everything else is completed
            if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE
                    || transaction.getType() == TransactionType.REFUND) {
                // Either condition is enough, so an NFC refund whose approval type is not ONLINE
                // still gets the authorizing prompt.
                showAuthorizingPrompt();
            } else {
                // Reached for NFC payments that are neither ONLINE-approved nor refunds, for
                // example an offline-approved NFC sale.
                showCompletingPrompt();
            }
        } else {
            // Every source other than the two NFC sources takes this path.
            showProcessingPrompt();
        }
    }

    /**
     * emit a query whether this is a NFC payment or not
     * 
     * @returns true if this is a NFC payment processing instance, false if not.
     */
    private boolean isNfcPayment() {
        // Only NFC_ICC and NFC_MAGSTRIPE count as NFC; every other payment details source yields
        // false.
        if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC
                || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE) {
            return true;
        }
        return false;
    }

    /*
     * Implementation Details:
     * 
     * Shows the authorizing prompt on the accessory, then dispatches the execute.
     */
    private void showAuthorizingPrompt() {

        // Prompts are asynchronous, so each step re-checks the abort flag before touching the
        // accessory.
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // The untyped onOperation callbacks cast their arguments and forward to the typed helpers.
        // If the prompt cannot be shown, the workflow fails and the processor is never contacted.
        PaymentWorkflowHelper.displayPrompt(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void promptFailed(Accessory accessory, MposError error) {
                fail(error);
            }

            public void promptShown(Accessory accessory, LocalizationPrompt prompt) {
                dispatchExecute();
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                promptFailed((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                promptShown((Accessory) accessory, (LocalizationPrompt) prompt);
            }

        }, LocalizationPrompt.AUTHORIZING_TRANSACTION);

    }

    private void showCompletingPrompt() {
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // Same handling as the authorizing prompt: a display failure ends the workflow without
        // executing.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void promptShown(Accessory accessory, LocalizationPrompt prompt) {
                dispatchExecute();
            }

            public void promptFailed(Accessory accessory, MposError error) {
                fail(error);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                promptFailed((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                promptShown((Accessory) accessory, (LocalizationPrompt) prompt);
            }
        }, LocalizationPrompt.COMPLETING_TRANSACTION);
    }

    /*
     * Implementation Details:
     * 
     * Shows the processing prompt on the accessory, then dispatches the execute.
     */
    private void showProcessingPrompt() {

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // with Quick Chip the card can be removed while processing
        AbstractPaymentAccessory accessory = transaction.getAccessory();

        LocalizationPrompt promptToShow;

        // Both conditions are required. With Quick Chip enabled but the card already removed, the
        // plain processing prompt is shown.
        boolean removeCard = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();

        if (removeCard) {
            promptToShow = LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING;
        } else {
            promptToShow = LocalizationPrompt.PROCESSING_TRANSACTION;
        }

        // Tell user
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {

            public void promptFailed(Accessory accessory, MposError error) {
                fail(error);
            }

            public void promptShown(Accessory accessory, LocalizationPrompt prompt) {
                dispatchExecute();
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                promptFailed((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                promptShown((Accessory) accessory, (LocalizationPrompt) prompt);
            }
        }, promptToShow);
    }

    /*
     * Implementation Details:
     * 
     * dispatches execute to the according handler
     */
    private void dispatchExecute() {
        // Guards the gap between prompt display and the processor call: an abort that arrives
        // while the prompt is showing stops the workflow before anything is sent.
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // Only the EXTERNAL route uses submitTransaction; every other route value goes to
        // processTransaction.
        if (transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
            executeExternal();
        } else {
            executeInternal();
        }
    }

    /*
     * Implementation Details:
     * 
     * Executes the transaction at the transaction processor. The call returns with 'success' or 'failure'.
     */
    private void executeInternal() {

        // There is no abort check here; this method relies on the check in dispatchExecute, its
        // only caller.
        provider.getTransactionProcessor().processTransaction(this.transaction, this.provider.getLocale(),
                new TransactionResultCallback() {

                    @Override
                    public void failure(final Transaction returnedTransaction, final MposError error) {
                        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE,
                                "execute failed with error :" + error.toString());
                        // The returned transaction is merged before the error is classified, so
                        // the controller sees the processor's state even on failure.
                        transaction.mergeWithTransaction(returnedTransaction);

                        // Retryable errors go to the controller's onFailed through
                        // notifyOnlineUnavailable; all other errors go to onError through fail.
                        if (ErrorClassifier.isRetryableError(error)) {
                            notifyOnlineUnavailable(error);
                        } else {
                            fail(error);
                        }
                    }

                    @Override
                    public void success(Transaction returnedTransaction) {
                        // The merge happens later, inside handleExecuteResult, so this message
                        // records the status from before the merge.
                        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE,
                                "returning pending with transaction status '" + transaction.getStatus() + "'");
                        handleExecuteResult(TransactionExecuteRoute.INTERNAL, returnedTransaction);
                    }
                });
    }

    private void executeExternal() {

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // Unlike processTransaction, submitTransaction is not given a locale.
        provider.getTransactionProcessor().submitTransaction(this.transaction, new TransactionResultCallback() {
            @Override
            public void success(Transaction returnedTransaction) {
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE,
                        "returning pending with transaction status '" + transaction.getStatus() + "'");
                handleExecuteResult(TransactionExecuteRoute.EXTERNAL, returnedTransaction);
            }

            @Override
            public void failure(Transaction transaction, MposError error) {
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE,
                        "execute failed with error :" + error.toString());
                // The callback parameter named transaction shadows the field, which is why the
                // field is qualified with the outer instance here.
                ExecuteTransactionWorkflow.this.transaction.mergeWithTransaction(transaction);

                if (ErrorClassifier.isRetryableError(error)) {
                    notifyOnlineUnavailable(error);
                } else {
                    fail(error);
                }
            }
        });
    }

    private void handleExecuteResult(TransactionExecuteRoute executeRoute, Transaction returnedTransaction) {
        // Both statuses are logged before the merge so the old and returned values can be
        // compared.
        Log.d("ExecuteTransactionPaymentWorkflowFragment",
                "after authorization, old transaction status: " + transaction.getStatus() + ", " + transaction
                        .getStatusDetails().getCode());
        Log.d("ExecuteTransactionPaymentWorkflowFragment",
                "after authorization, returned transaction status: " + returnedTransaction.getStatus() + ", "
                        + returnedTransaction.getStatusDetails().getCode());

        // The merge must come first, because the ARPC data and the status checks below read the
        // merged transaction.
        transaction.mergeWithTransaction(returnedTransaction);

        // update with new values
        TlvObject[] arpc = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails())
                .getDataArpc();
        // The cast requires the payment details to be a DefaultPaymentDetails. The ARPC objects
        // read from the ICC wrapper are applied to the transaction before any controller
        // notification.
        PaymentWorkflowHelper.applyIccTags(arpc, transaction);

        // APPROVED is reported as onProceed only on the INTERNAL route. An APPROVED result from
        // the EXTERNAL route matches none of the later branches, so it falls to the final else and
        // fails with SERVER_INVALID_RESPONSE.
        if (TransactionStatus.APPROVED == transaction.getStatus()
                && executeRoute == TransactionExecuteRoute.INTERNAL) {
            // notify tx has been approved
            notifyApproved();
        } else if (TransactionStatus.PENDING == transaction.getStatus()) {
            // notify tx is pending
            notifyPending();
        } else if (TransactionStatus.DECLINED == transaction.getStatus()) {
            // notify tx has been declined
            notifyDeclined();
        } else if (TransactionStatus.INITIALIZED == transaction.getStatus()
                && TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT == transaction.getStatusDetails().getCode()) {
            // hand the previous transaction over to the controller as replacement
            transaction.getPreviousTransaction().setAccessory(transaction.getAccessory());
            // The generation flag is set before notifying, and the previous transaction receives
            // the current accessory so that it is bound to the same device when it reaches the
            // controller.
            transaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
            // The controller receives the current transaction as the old one and the previous
            // transaction as the new one.
            notifyReplacement(transaction, transaction.getPreviousTransaction());
        } else if (TransactionStatus.ERROR == transaction.getStatus()) {
            // check if connection error
            if (isConnectionError(transaction)) {
                // Connection-related ERROR codes are reported through onFailed with
                // SERVER_UNAVAILABLE; any other ERROR code fails with SERVER_ERROR.
                notifyOnlineUnavailable(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE,
                        "Processing gateway was not able to contact the issuer for online authorization"));
            } else {
                fail(new DefaultMposError(ErrorType.SERVER_ERROR,
                        "server returned with a transaction handling error while executing the transaction"));
            }
        } else {
            // Catches every remaining status, for example INITIALIZED without the replacement
            // code.
            fail(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE,
                    "server incorrectly returned state " + transaction.getStatus() + " during execute"));
        }
    }

    private boolean isConnectionError(Transaction transaction) {
        // Only these two status detail codes count as connection errors.
        return transaction.getStatusDetails()
                .getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_ERROR || transaction.getStatusDetails()
                .getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_NO_RESPONSE;
    }

    /**
     * call from abstract parent to close out the workflow unsuccessfully
     */
    @Override
    protected void fail(MposError error) {
        // The measurement is ended before super.fail checks the abort flag, so it is closed even
        // when the controller is not notified.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, error.toString());
        super.fail(error);
    }

    private void notifyOnlineUnavailable(MposError error) {
        // As in fail, the measurement is closed before the abort check.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE,
                "returning unable to go online with transaction status '" + transaction.getStatus() + "'");

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        if (this.controller != null) {
            // onFailed is kept separate from the onError used by fail, so the controller can tell
            // an unreachable processor apart from a terminal failure.
            this.controller.onFailed(error);
        }
    }
}
