/*
 * Carries one stage of a transaction's life, such as an action request, an abort result, a final
 * outcome or a plain failure, and maps it to one listener callback on dispatch. The constructors
 * chain through the transaction-only form. The state field, together with the error flag, picks
 * the callback.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

public final class TransactionInternalEvent extends InternalEvent<TransactionListener> {

	MposError mError;
    /**
     * Set only by the constructors that take an error, even when that error is null.
     */
    boolean mIsError;
    Transaction mTransaction;
    TransactionState mState;
    TransactionAction mAction;
    TransactionActionSupport mSupportData;

    public TransactionInternalEvent(Transaction transaction) {
        mTransaction = transaction;
    }

    public TransactionInternalEvent(Transaction transaction, MposError error) {
        this(transaction);
        this.mError = error;
        this.mIsError = true;
    }

    public TransactionInternalEvent(TransactionState state, Transaction transaction) {
        this(transaction);
        // Without the four-argument form, ACTION_REQUIRED dispatches with a null action and null
        // support data.
        this.mState = state;
    }

    public TransactionInternalEvent(TransactionState state, Transaction transaction, TransactionAction action, TransactionActionSupport supportData) {
        this(state, transaction);
        this.mAction = action;
        this.mSupportData = supportData;
    }

    public TransactionInternalEvent(TransactionState state, Transaction transaction, MposError error) {
        this(state, transaction);
        this.mError = error;
        this.mIsError = true;
    }

    @Override
    public final void dispatch(TransactionListener listener) {
        // No state means a plain failure. Without the error flag nothing is dispatched, so an
        // event from the transaction-only constructor has no effect.
        if (mState == null) {
            if (mIsError) {
            	listener.onTransactionFailure(mTransaction, mError);
            }
        } else if (mState == TransactionState.ACTION_REQUIRED) {
            listener.onTransactionActionRequired(mTransaction, mAction, mSupportData);
        } else if (mState == TransactionState.ABORT) {
            // ABORT is the only state whose callback depends on the error flag. APPROVED, DECLINED
            // and ABORTED ignore any error set by the state-and-error constructor.
            if (mIsError) {
            	listener.onTransactionAbortFailure(mTransaction, mError);
            } else {
            	listener.onTransactionAbortSuccess(mTransaction);
            }
        } else if (mState == TransactionState.APPROVED) {
        	listener.onTransactionApproved(mTransaction);
        } else if (mState == TransactionState.DECLINED) {
        	listener.onTransactionDeclined(mTransaction);
        } else if (mState == TransactionState.ABORTED){
        	listener.onTransactionAborted(mTransaction);
        }
    }

    public enum TransactionState {
        ACTION_REQUIRED,
        ABORT,
        ABORTED,
        APPROVED,
        DECLINED
    }

}
