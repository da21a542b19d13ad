/*
 * Carries one refund outcome to a RefundTransactionListener. The public two-argument constructor
 * is meant for APPROVED or DECLINED results and leaves parameters and error null. The
 * three-argument one always builds a FAILED event holding the parameters, the error and the
 * authorization result. dispatch then calls the one listener callback that matches the stored
 * state.
 */
package io.mpos.shared.provider.listener;

import io.mpos.core.events.ListenerEvent;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundTransactionInternalEvent extends ListenerEvent<RefundTransactionListener> {
    public enum TransactionState {
        APPROVED, DECLINED, FAILED
    }

    TransactionState mState;
    Transaction mTransaction;
    TransactionParameters mTransactionParameters;
    MposError mError;

    public RefundTransactionInternalEvent(TransactionState state, Transaction transaction) {
        this(state, transaction, null, null);
    }

    /**
     * The authorization result is stored as the event's transaction and is passed as the third
     * argument of onRefundTransactionFailure.
     */
    public RefundTransactionInternalEvent(TransactionParameters parameters, MposError error, Transaction authorizationResult) {
        this(TransactionState.FAILED, authorizationResult, parameters, error);
    }

    private RefundTransactionInternalEvent(TransactionState state, Transaction transaction, TransactionParameters parameters, MposError error) {
        mState = state;
        mTransaction = transaction;
        mTransactionParameters = parameters;
        mError = error;
    }

    @Override
    public void dispatch(RefundTransactionListener listener) {
        // Each state maps to exactly one callback. A FAILED state passed through the two-argument
        // constructor would reach the listener with null parameters and a null error.
        if (mState.equals(TransactionState.APPROVED)) {
            listener.onRefundTransactionApproved(mTransaction);
        } else if (mState.equals(TransactionState.DECLINED)) {
            listener.onRefundTransactionDeclined(mTransaction);
        } else if (mState.equals(TransactionState.FAILED)) {
            listener.onRefundTransactionFailure(mTransactionParameters, mError, mTransaction);
        }
    }
}
