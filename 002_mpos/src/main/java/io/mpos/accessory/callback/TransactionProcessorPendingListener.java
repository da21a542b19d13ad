package io.mpos.accessory.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback interface for a transaction sent to the backend, whose result is the
 * {@link io.mpos.transactions.Transaction} as the backend returned it.
 */
public interface TransactionProcessorPendingListener {
	/**
	 * @param transaction
	 *            The {@link io.mpos.transactions.Transaction} returned by the backend.
	 */
	void success(Transaction transaction);

	/**
	 * @param transaction
	 *            The {@link io.mpos.transactions.Transaction} that was sent.
	 * @param mposError
	 *            The {@link MposError} describing the occurred error.
	 */
	void failure(Transaction transaction, MposError mposError);
}
