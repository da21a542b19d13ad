/*
 * Delivers a refund outcome chosen by its state. Approved and declined pass only the transaction,
 * while failed also passes the parameters and the error.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundTransactionInternalEvent extends InternalEvent<RefundTransactionListener> {

	MposError mError;
    TransactionParameters mTransactionParameters;
    Transaction mTransaction;
    TransactionState mState;

    public RefundTransactionInternalEvent(TransactionState state, Transaction transaction) {
        // Leaves the parameters and the error null, so a FAILED state given here reaches the
        // failure callback with both null.
        this(state, transaction, null, null);
    }

    public RefundTransactionInternalEvent(TransactionParameters transactionParameters, MposError error, Transaction transaction) {
        // Always uses FAILED, so this form never reaches the approved or declined callbacks.
        this(TransactionState.FAILED, transaction, transactionParameters, error);
    }

    private RefundTransactionInternalEvent(TransactionState state, Transaction transaction, TransactionParameters transactionParameters, MposError error) {
        this.mState = state;
        this.mTransaction = transaction;
        this.mTransactionParameters = transactionParameters;
        this.mError = error;
    }

    @Override
    public void dispatch(RefundTransactionListener listener) {
    	// A null state, possible through the first constructor, makes this switch throw
    	// NullPointerException.
    	switch (mState) {
            case APPROVED:
                listener.onRefundTransactionApproved(mTransaction);
                break;
            case DECLINED:
                listener.onRefundTransactionDeclined(mTransaction);
                break;
            case FAILED:
                listener.onRefundTransactionFailure(mTransactionParameters, mError, mTransaction);
                break;
        }
    }

    /**
     * A separate type from TransactionInternalEvent.TransactionState, with no action-required or
     * abort entries.
     */
    public enum TransactionState {
        APPROVED,
        DECLINED,
        FAILED
    }

}
