package io.mpos.accessory.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback interface for finalizing a {@link io.mpos.transactions.Transaction}.
 */
public interface TransactionReceiptCallback {
	/**
	 * @param transaction
	 *            The finalized {@link io.mpos.transactions.Transaction}.
	 */
	void success(Transaction transaction);

	/**
	 * @param transaction
	 *            The {@link io.mpos.transactions.Transaction} that was to be finalized.
	 * @param mposError
	 *            The {@link MposError} describing the occurred error.
	 */
	void failure(Transaction transaction, MposError mposError);
}
