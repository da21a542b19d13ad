/*
 * Reports the outcome of registering a transaction: success with the transaction, or failure with
 * the error.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.transactions.Transaction;

public class TransactionRegisterInternalEvent extends InternalEvent<TransactionRegisterListener> {

	MposError mError;
    boolean mIsError;
    Transaction mTransaction;

    public TransactionRegisterInternalEvent(Transaction transaction) {
        this.mTransaction = transaction;
    }

    /**
     * Leaves the transaction null and sets the error flag, so even a null error dispatches as a
     * failure.
     */
    public TransactionRegisterInternalEvent(MposError error) {
        this.mError = error;
        this.mIsError = true;
    }

    @Override
    public void dispatch(TransactionRegisterListener registerListener) {
        // The flag, not the error value, decides the callback.
        if (mIsError) {
            registerListener.onTransactionRegisterFailure(mError);
        } else {
            registerListener.onTransactionRegisterSuccess(mTransaction);
        }
    }

}
