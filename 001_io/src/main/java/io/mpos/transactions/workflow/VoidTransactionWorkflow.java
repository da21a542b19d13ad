/*
 * Voids a transaction through the transaction processor. execute starts a profiler measurement,
 * moves the transaction to AWAITING_COMPLETION and shows a completing prompt, then sends the void
 * request once the prompt is displayed. The server's transaction is merged into this one. A
 * resulting status of DECLINED or ERROR counts as the expected outcome, and any other status is
 * reported as an invalid server response. On the expected outcome, the status code is shown on the
 * accessory, the idle screen is refreshed and the result is reported with notifyDeclined; failures
 * go through the overridden notifyFailure, which closes the measurement with an error.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

public final class VoidTransactionWorkflow extends AbstractPaymentWorkflow {
    public VoidTransactionWorkflow(final DefaultTransaction defaultTransaction, final PaymentWorkflow paymentWorkflow, final TransactionCallbacks transactionCallbacks) {
        super(defaultTransaction, paymentWorkflow, transactionCallbacks);
    }

    @Override
    public final void execute() {
        // The measurement begins before the NOT_SET check, so it is started even when the rest of
        // execute is skipped.
        this.getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "started void transaction with identifier '" + this.transaction.getIdentifier() + "'");
        if (this.state == WorkflowFlags.NOT_SET) {
            return;
        }
        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        final AbstractPaymentAccessory accessory = this.transaction.getAccessory();
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationFailure(final Object o, final MposError mposError) {
                notifyFailure(mposError);
            }

            @Override
            public final void onOperationSuccess(final Object o, final Object o2) {
                // The listener runs after the prompt call, so the state is checked again before
                // the void request is sent.
                if (VoidTransactionWorkflow.this.state == WorkflowFlags.NOT_SET) {
                    return;
                }
                VoidTransactionWorkflow.this.getTransactionProcessor().voidTransaction(VoidTransactionWorkflow.this.transaction, VoidTransactionWorkflow.this.getLocale(), new TransactionResultCallback() {
                    @Override
                    public final void success(final Transaction transaction) {
                        // The server's data is merged first so that the status checked next is the
                        // one from the server response.
                        VoidTransactionWorkflow.this.transaction.mergeWithTransaction(transaction);
                        // For example, a merged status of APPROVED fails with
                        // SERVER_INVALID_RESPONSE, while DECLINED or ERROR continue to the status
                        // display.
                        if (VoidTransactionWorkflow.this.transaction.getStatus() != TransactionStatus.DECLINED && VoidTransactionWorkflow.this.transaction.getStatus() != TransactionStatus.ERROR) {
                            notifyFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                            return;
                        }
                        if (VoidTransactionWorkflow.this.state == WorkflowFlags.NOT_SET) {
                            return;
                        }
                        final AbstractPaymentAccessory accessory = VoidTransactionWorkflow.this.transaction.getAccessory();
                        // Shows the status details code, with a refund flag taken from the
                        // transaction type. Both outcomes refresh the idle screen and call
                        // notifyDeclined, so a display failure does not change the result, but
                        // only the success branch ends the profiler measurement.
                        PaymentWorkflowHelper.displayStatusCode(accessory, new GenericOperationSuccessFailureListener() {
                            @Override
                            public final void onOperationFailure(final Object o, final MposError mposError) {
                                VoidTransactionWorkflow.this.updateIdleScreen();
                                notifyDeclined();
                            }

                            @Override
                            public final void onOperationSuccess(final Object o, final Object o2) {
                                VoidTransactionWorkflow.this.updateIdleScreen();
                                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "void transaction completed");
                                notifyDeclined();
                            }
                        }, LocalizationPrompt.COMPLETED_WITH_STATUS, VoidTransactionWorkflow.this.transaction.getStatusDetails().getCode(), VoidTransactionWorkflow.this.transaction.getType().isRefund());
                    }

                    @Override
                    public final void failure(final Transaction transaction, final MposError mposError) {
                        // On failure the server's transaction data is still merged before the
                        // error is reported.
                        VoidTransactionWorkflow.this.transaction.mergeWithTransaction(transaction);
                        notifyFailure(mposError);
                    }
                });
            }
        }, this.hasQuickChip() && this.transaction.getAccessory().isCardPresent() ? LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING : LocalizationPrompt.COMPLETING_TRANSACTION);
    }

    /**
     * Unqualified notifyFailure calls inside the listeners resolve to this override, so each
     * failure reported through it first ends the void measurement with the error's text.
     */
    @Override
    protected final void notifyFailure(final MposError mposError) {
        this.getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_VOID, mposError.toString());
        super.notifyFailure(mposError);
    }
}
