package io.mpos.accessory.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback interface for an asynchronously executed call on an existing
 * {@link io.mpos.transactions.Transaction}.
 */
public interface TransactionFailureCallback {
	/**
	 * Callback indicating success of the asynchronously executed call.
	 * 
	 * @param transaction
	 *            The modified {@link io.mpos.transactions.Transaction}.
	 */
	void success(Transaction transaction);

	/**
	 * Callback indicating failure of the asynchronously executed call.
	 * 
	 * @param transaction
	 *            The modified {@link io.mpos.transactions.Transaction}.
	 * @param mposError
	 *            The {@link MposError} describing the occurred error.
	 */
	void failure(Transaction transaction, MposError mposError);
}
