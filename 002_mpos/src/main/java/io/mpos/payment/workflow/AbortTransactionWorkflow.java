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
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;

/**
 * Payment Workflow controlling the ABORT flow, namely to abort an initiated transaction at the transaction processor,
 * show the result on the accessory and signal the result to the enclosing workflow.
 */
public class AbortTransactionWorkflow extends AbstractPaymentWorkflow {

    /**
     * Creates the transaction abortion workflow.
     * 
     * @param transaction
     *            valid transaction stub
     * @param provider
     *            valid default provider instance
     * @param controller
     *            a valid workflow callback handler
     */
    public AbortTransactionWorkflow(DefaultTransaction transaction, DefaultProvider provider, EmptyWorkflowCallback controller) {
        super(transaction, provider, null, controller);
    }

    /**
     * Kicks off the transaction abortion workflow.
     **/
    @Override
    public void start() {
        // The measurement started here is closed by the overridden finish() or fail(), so every
        // exit path has to go through one of them.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction");
        showAbortingPrompt();
    }

    /*
     * Implementation Details:
     * 
     * Shows the aborting prompt on the accessory, then continues with the abort at the transaction processor.
     */
    private void showAbortingPrompt() {

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // The state changes before the prompt is shown, so listeners see AWAITING_COMPLETION even
        // if the prompt then fails.
        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        // The processor is contacted only after the aborting prompt is shown; a prompt failure
        // fails the whole workflow without contacting it.
        PaymentWorkflowHelper.displayPrompt(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void promptFailed(Accessory accessory, MposError error) {
                AbortTransactionWorkflow.this.fail(error);
            }

            public void promptShown(Accessory accessory, LocalizationPrompt prompt) {
                processAbortedTransaction();
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                // The generic listener callbacks cast to the typed handlers, so the accessory
                // object must be an Accessory and the prompt a LocalizationPrompt.
                promptFailed((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                promptShown((Accessory) accessory, (LocalizationPrompt) prompt);
            }

        }, LocalizationPrompt.TRANSACTION_ABORTING);

    }

    /*
     * Implementation Details:
     * 
     * Sends the aborted transaction to the transaction processor. The call returns with 'success' or 'failure'.
     */
    private void processAbortedTransaction() {
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        this.provider.getTransactionProcessor().voidTransaction(this.transaction, this.provider.getLocale(),
                new TransactionResultCallback() {

                    @Override
                    public void failure(Transaction returnedTransaction, MposError error) {
                        transaction.mergeWithTransaction(returnedTransaction);
                        fail(error);
                    }

                    @Override
                    public void success(Transaction returnedTransaction) {
                        // propagate new aborted transaction
                        transaction.mergeWithTransaction(returnedTransaction);

                        // status must be aborted, declined or error
                        switch (transaction.getStatus()) {
                            // Only ABORTED, DECLINED and ERROR count as a valid outcome of the
                            // abort; any other status, APPROVED for example, is treated as an
                            // invalid server response.
                            case ABORTED:
                            case DECLINED:
                            case ERROR:
                                showAbortedStatus();
                                break;

                            default:
                                fail(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                                break;
                        }
                    }
                });
    }

    /*
     * Implementation Details:
     * 
     * Shows the final status on the accessory; a failing prompt is treated like a shown one.
     */
    private void showAbortedStatus() {
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        PaymentWorkflowHelper.displayStatusCode(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void promptFailed(Accessory accessory, MposError error) {
                // By this point the processor call has succeeded, so a prompt failure is dropped
                // and the workflow still finishes.
                this.promptShown(accessory, null);

            }

            public void promptShown(Accessory accessory, LocalizationPrompt prompt) {
                // Arms the idle screen before reporting completion; both steps are skipped if the
                // workflow has been aborted.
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
        // The measurement is ended even when the workflow was aborted; only the controller
        // notification in super.finish() is suppressed then.
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction successful");
        super.finish();
    }

    /**
     * call from abstract parent to close out the workflow unsuccessfully
     */
    @Override
    protected void fail(MposError error) {
        // error.toString() is called unconditionally, so error must not be null here.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, error.toString());
        super.fail(error);
    }
}
