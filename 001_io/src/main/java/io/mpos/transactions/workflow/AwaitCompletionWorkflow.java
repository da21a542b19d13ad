/*
 * Voids a transaction at the backend and treats it as finished only when the result comes back
 * DECLINED or ERROR; any other status, APPROVED included, is reported as TRANSACTION_ERROR. It
 * shows nothing on the accessory and opens no profiler measurement. It sets AWAITING_COMPLETION
 * first, then sends a single void request whose callback merges the result into the transaction
 * before the status is checked.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

/**
 * {@link TransactionWorkflow} implementation that does not
 * await {@link TransactionStatus#APPROVED} transactions but {@link TransactionStatus#DECLINED}.
 * Sets {@link #transaction} into {@link TransactionState#AWAITING_COMPLETION} and then
 * sends a void to the backend.
 */
public final class AwaitCompletionWorkflow extends AbstractPaymentWorkflow {

    public AwaitCompletionWorkflow(final DefaultTransaction transaction,
                                   final PaymentWorkflow context,
                                   final TransactionCallbacks listener) {
        super(transaction, context, listener);
    }

    @Override
    public final void execute() {
        // After reset() there is no state change and no request.
        if (state == WorkflowFlags.NOT_SET)
            return;

        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        getTransactionProcessor().voidTransaction(transaction, getLocale(), new TransactionResultCallback() {

            @Override
            public final void success(Transaction resultTransaction) {
                // The merge comes first so the status check below sees the backend's answer.
                transaction.mergeWithTransaction(resultTransaction);

                // For example, DECLINED leads to notifySuccess, while APPROVED or PENDING leads to
                // notifyFailure with TRANSACTION_ERROR.
                if (transaction.getStatus() == TransactionStatus.DECLINED || transaction.getStatus() == TransactionStatus.ERROR) {
                    notifySuccess();
                } else {
                    notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR));
                }
            }

            @Override
            public final void failure(Transaction processedTransaction, MposError error) {
                // The partial result is merged on failure too, before the backend error is passed
                // on.
                transaction.mergeWithTransaction(processedTransaction);
                notifyFailure(error);
            }

        });
    }

}
