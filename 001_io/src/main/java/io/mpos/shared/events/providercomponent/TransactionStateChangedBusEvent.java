/*
 * Carries a transaction, its new state and whether it can still be aborted, and on dispatch
 * forwards all three unchanged to one ProviderComponentListener through onTransactionStateChange.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

public final class TransactionStateChangedBusEvent extends ProviderComponentEvent {

	Transaction mTransaction;
	TransactionState mTransactionState;
	boolean mAbortable;

	public TransactionStateChangedBusEvent(Transaction transaction, TransactionState transactionState, boolean abortable) {
		mTransaction = transaction;
		mTransactionState = transactionState;
		mAbortable = abortable;
	}

	@Override
	public final void dispatch(ProviderComponentListener listener) {
		// A null listener is skipped silently instead of throwing.
		if (listener != null) {
			listener.onTransactionStateChange(mTransaction, mTransactionState, mAbortable);
		}
	}

}
