/*
 * Delivers a tip-adjust result: the approval callback with the transaction, or the failure
 * callback with the error, both with the original parameters.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class TipAdjustTransactionInternalEvent extends InternalEvent<TipAdjustTransactionListener> {

	private TransactionParameters transactionParameters;
	private Transaction transaction;
	private MposError error;
	
	public TipAdjustTransactionInternalEvent(TransactionParameters transactionParameters, Transaction transaction) {
		super();
		this.transactionParameters = transactionParameters;
		this.transaction = transaction;
	}
	
	/**
	 * Leaves the transaction null. A null error passed here makes dispatch report approval.
	 */
	public TipAdjustTransactionInternalEvent(TransactionParameters transactionParameters, MposError error) {
		super();
		this.transactionParameters = transactionParameters;
		this.error = error;
	}
	
	@Override
	public void dispatch(TipAdjustTransactionListener listener) {
		// A null listener is ignored rather than causing a NullPointerException, unlike the other
		// events here.
		if (listener == null) {
			return;
		}
		
		if (this.error == null) {
			listener.onTipAdjustTransactionApproved(transactionParameters, transaction);			
		} else {
			listener.onTipAdjustTransactionFailure(transactionParameters, error);
		}
	}

}
