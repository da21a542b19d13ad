/*
 * Aborts the current transaction. It shows an aborting headline on the accessory, sends a void to
 * the backend through the transaction processor, and checks the merged status. When the status is
 * DECLINED, ABORTED or ERROR, it shows the status code, refreshes the idle screen and reports
 * success. The steps are nested callbacks, so each stage starts only after the one before has
 * answered, and each stage re-checks the shared state gate so that reset() stops the chain. Every
 * outcome goes through the overridden notify methods, which close the TRANSACTION_PROCESSING_ABORT
 * profiler measurement that execute() opened.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

/**
 * Workflow for the abort procedure.
 * Displays the aborting prompt on accessory, aborts the transaction at the backend and then
 * checks the resulting status about success.
 */
public final class AbortTransactionWorkflow extends AbstractPaymentWorkflow {

    public AbortTransactionWorkflow(final DefaultTransaction transaction,
                                    final PaymentWorkflow context,
                                    final TransactionCallbacks listener) {
        super(transaction, context, listener);
    }

    @Override
    public final void execute() {
        // The measurement is opened before the state check and is closed only by notifySuccess or
        // notifyFailure below.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction");

        // A workflow whose state is NOT_SET, as after reset(), does nothing further.
        if (state == WorkflowFlags.NOT_SET)
            return;
        // The transaction moves to AWAITING_COMPLETION before anything is shown or sent to the
        // backend.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        // Refund transactions get the REFUND_ABORTING headline; every other type gets
        // TRANSACTION_ABORTING.
        LocalizationPrompt workHeadlinePrompt = transaction.getType().isRefund() ? LocalizationPrompt.REFUND_ABORTING
                : LocalizationPrompt.TRANSACTION_ABORTING;

        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            @Override
            public final void onOperationFailure(Object target, MposError error) {
                // If the prompt cannot be shown, the void is never sent and the accessory error is
                // reported unchanged.
                notifyFailure(error);
            }

            @Override
            public final void onOperationSuccess(Object target, Object result) {
                // The gate is checked again because the prompt completes asynchronously and
                // reset() may have run in the meantime.
                if (state == WorkflowFlags.NOT_SET)
                    return;

                getTransactionProcessor().voidTransaction(transaction, getLocale(), new TransactionResultCallback() {

                    @Override
                    public final void success(Transaction resultTransaction) {
                        // The result is merged before the switch, so the status read next is the
                        // backend's answer rather than the local one.
                        transaction.mergeWithTransaction(resultTransaction);
                        // DECLINED, ABORTED and ERROR count as a completed abort. PENDING and any
                        // other status end in SERVER_INVALID_RESPONSE, for example an APPROVED
                        // reply.
                        switch(transaction.getStatus()) {
                            case DECLINED:
                            case ABORTED:
                            case ERROR:
                                if (state == WorkflowFlags.NOT_SET)
                                    return;

                                // Shows COMPLETED_WITH_STATUS with the backend's status code,
                                // worded for a refund when the transaction type is one.
                                PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(),
                                        new GenericOperationSuccessFailureListener() {

                                            @Override
                                            public final void onOperationFailure(Object target, MposError error) {
                                                // Both outcomes of the status display lead to
                                                // finish(), so failing to show the code does not
                                                // turn a completed abort into a failure.
                                                finish();
                                            }

                                            @Override
                                            public final void onOperationSuccess(Object target, Object result) {
                                                finish();
                                            }

                                            private void finish() {
                                                // The idle screen is arranged before the listener
                                                // hears of success.
                                                updateIdleScreen();
                                                notifySuccess();
                                            }

                                        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());


                                break;

                            case PENDING:
                            default:
                                notifyFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                                break;
                        } // end switch status

                    }

                    @Override
                    public final void failure(final Transaction processedTransaction, final MposError error) {
                        // The partial result is merged even on failure, so the local transaction
                        // reflects what the backend returned.
                        transaction.mergeWithTransaction(processedTransaction);
                        notifyFailure(error);
                    }

                }); // end abort TX
            }

        }, workHeadlinePrompt);
    }

    /**
     * The profiler is ended first; the base method may still drop the listener call when the
     * workflow was reset.
     */
    @Override
	protected final void notifySuccess() {
		getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction successful");
        super.notifySuccess();
	}

	@Override
	protected final void notifyFailure(MposError error) {
		// The error's string form becomes the measurement message.
		getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, error.toString());
        super.notifyFailure(error);
    }

}
