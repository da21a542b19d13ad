package io.mpos.accessory.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback interface for the call to create a {@link Transaction}.
 */
public interface TransactionCallback {
	/**
	 * Callback to indicate that the transaction creation was successful.
	 * @param transaction The created {@link Transaction}.
	 */
    void success(Transaction transaction);

    /**
     * Callback to indicate that the transaction creation was unsuccessful.
     * @param mposError The {@link MposError} describing the occurred error.
     */
    void failure(MposError mposError);
}
