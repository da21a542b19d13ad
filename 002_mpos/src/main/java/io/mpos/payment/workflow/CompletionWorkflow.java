package io.mpos.payment.workflow;

import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

/**
 * Payment Workflow controlling the COMPLETE flow, namely to send the completion of the transaction to the
 * transaction processor.
 */
public class CompletionWorkflow extends AbstractPaymentWorkflow {

    /**
     * Creates the completion workflow.
     * 
     * @param transaction
     *            valid transaction stub
     * @param provider
     *            valid default provider instance
     * @param controller
     *            a valid workflow callback handler
     */
    public CompletionWorkflow(DefaultTransaction transaction, DefaultProvider provider, EmptyWorkflowCallback controller) {
        // No accessory handler is passed; completion goes only through the transaction processor.
        super(transaction, provider, null, controller);
    }

    /**
     * Kicks off the completion workflow.
     */
    @Override
    public void start() {
        processTransaction();
    }

    /*
     * Implementation Details:
     * 
     * Sends the completion to the transaction processor. The call returns with 'success' or 'failure'.
     */
    private void processTransaction() {
        // An aborted workflow neither changes the transaction state nor contacts the processor.
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // sending now
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        this.provider.getTransactionProcessor().voidTransaction(this.transaction, this.provider.getLocale(),
                new TransactionResultCallback() {

                    @Override
                    public void failure(Transaction returnedTransaction, MposError error) {
                        // The returned transaction is merged before failing, so the caller sees
                        // the processor's latest state along with the error.
                        transaction.mergeWithTransaction(returnedTransaction);
                        fail(error);
                    }

                    @Override
                    public void success(Transaction returnedTransaction) {
                        // status must be declined or error
                        transaction.mergeWithTransaction(returnedTransaction);
                        // A successful call is accepted only if the merged status is DECLINED or
                        // ERROR; any other status, APPROVED included, is reported as a
                        // TRANSACTION_ERROR.
                        if (transaction.getStatus() == TransactionStatus.DECLINED || transaction.getStatus() == TransactionStatus.ERROR) {
                            finish();
                        } else {
                            fail(new DefaultMposError(ErrorType.TRANSACTION_ERROR));
                        }
                    }
                });
    }
}
