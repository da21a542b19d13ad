package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.workflow.nfc.PaymentWorkflow;

/**
 * Payment Workflow controlling the TRANSACTION_ERROR flow, namely to report an errored transaction to the
 * transaction processor, show the result on the accessory and signal the result to the enclosing workflow.
 */
public class TransactionErrorWorkflow extends AbstractPaymentWorkflow {

    /**
     * Creates the transaction error workflow.
     * 
     * @param transaction
     *            valid transaction stub
     * @param provider
     *            valid default provider instance
     * @param accessoryHandler
     *            an accessory handler
     * @param controller
     *            a valid workflow callback handler
     */
    public TransactionErrorWorkflow(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow accessoryHandler, EmptyWorkflowCallback controller) {
        // The accessory handler is kept by the base class; this workflow itself only uses the
        // transaction's accessory.
        super(transaction, provider, accessoryHandler, controller);
    }

    /**
     * Kicks off the transaction error workflow.
     **/
    @Override
    public void start() {
        // Begins the measurement that the overridden finish() or fail() closes.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "transaction error");
        showErrorPrompt();
    }

    /*
     * Implementation Details:
     * 
     * Shows the error prompt on the accessory, then reports the transaction to the transaction processor.
     */
    private void showErrorPrompt() {

        // The user sees the generic error prompt before the processor is contacted; if the prompt
        // fails, the processor is never told about the error.
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // tell the user
        PaymentWorkflowHelper.displayPrompt(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void promptFailed(Accessory accessory, MposError error) {
                TransactionErrorWorkflow.this.fail(error);
            }

            public void promptShown(Accessory accessory, LocalizationPrompt prompt) {
                processErrorTransaction();
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                promptFailed((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                promptShown((Accessory) accessory, (LocalizationPrompt) prompt);
            }

        }, LocalizationPrompt.GENERIC_ERROR);

    }

    /*
     * Implementation Details:
     * 
     * Sends the errored transaction to the transaction processor. The call returns with 'success' or 'failure'.
     */
    private void processErrorTransaction() {

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // Set just before the processor call, after the error prompt has been shown.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        this.provider.getTransactionProcessor().voidTransaction(this.transaction, this.provider.getLocale(),
                new TransactionResultCallback() {

                    // A successful call is accepted only when the merged transaction status is
                    // DECLINED or ERROR; anything else is reported as SERVER_INVALID_RESPONSE.
                    @Override
                    public void success(Transaction returnedTransaction) {
                        transaction.mergeWithTransaction(returnedTransaction);
                        // status must be declined or error
                        if (transaction.getStatus() == TransactionStatus.DECLINED
                                || transaction.getStatus() == TransactionStatus.ERROR) {
                            showErrorCompletedStatus();
                        } else {
                            fail(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                        }
                    }

                    @Override
                    public void failure(Transaction returnedTransaction, MposError error) {
                        // Processor failures are passed on unchanged, with no retry.
                        fail(error);
                    }
                });

    }

    /*
     * Implementation Details:
     * 
     * Shows the final status on the accessory; a failing prompt is treated like a shown one.
     */
    private void showErrorCompletedStatus() {

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        PaymentWorkflowHelper.displayStatusCode(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void promptFailed(Accessory accessory, MposError error) {
                // A failure to show the final status is treated as shown: the error is dropped,
                // the idle timer is set and the workflow finishes.
                this.promptShown(accessory, null);
            }

            public void promptShown(Accessory accessory, LocalizationPrompt prompt) {
                setIdleScreenTimer();
                finish();
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                promptFailed((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                promptShown((Accessory) accessory, (LocalizationPrompt) prompt);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, this.transaction.getStatusDetails().getCode(), this.transaction.getType().isRefund());

    }

    /**
     * call from abstract parent to close out the workflow successfully
     */
    @Override
    protected void finish() {

        // Identifier and session are read from the transaction at finish time, and the measurement
        // ends even if the workflow was aborted.
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "registered transaction with id '" + transaction.getIdentifier()
                + "', session '" + transaction.getSessionIdentifier() + "'");

        super.finish();

    }

    /**
     * call from abstract parent to close out the workflow unsuccessfully
     */
    @Override
    protected void fail(MposError error) {

        // error.toString() is called here, so a null error would throw before the controller is
        // notified.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ERROR, error.toString());
        super.fail(error);
    }
}
