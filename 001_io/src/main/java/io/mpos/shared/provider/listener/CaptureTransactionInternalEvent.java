/*
 * Delivers a capture result to a listener: an approval with the transaction, or a failure with the
 * error, each alongside the original parameters.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class CaptureTransactionInternalEvent extends InternalEvent<CaptureTransactionListener> {

    TransactionParameters mTransactionParameters;
    Transaction mTransaction;
    MposError mError;

    public CaptureTransactionInternalEvent(TransactionParameters transactionParameters, Transaction transaction) {
        mTransactionParameters = transactionParameters;
        mTransaction = transaction;
        mError = null;
    }

    /**
     * Leaves the transaction null. Passing a null error here still makes dispatch report approval,
     * with a null transaction.
     */
    public CaptureTransactionInternalEvent(TransactionParameters transactionParameters, MposError error) {
        mTransactionParameters = transactionParameters;
        mError = error;
    }

    @Override
    public void dispatch(CaptureTransactionListener listener) {
        // Only the error field picks the callback; there is no separate flag.
        if (mError == null) {
            listener.onCaptureTransactionApproved(mTransactionParameters, mTransaction);
        } else {
            listener.onCaptureTransactionFailure(mTransactionParameters, mError);
        }
    }
}
