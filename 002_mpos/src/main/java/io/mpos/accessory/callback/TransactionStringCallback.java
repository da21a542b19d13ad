package io.mpos.accessory.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback interface for requests to handle
 * {@link io.mpos.transactions.Transaction}s producing String output.
 */
public interface TransactionStringCallback {

    /**
     * Callback indicating success and delivering requested string data
     * 
     * @param transaction
     *            The {@link io.mpos.transactions.Transaction} that the
     *            operation had been executed on.
     * @param data
     *            The requested string data.
     */
    void success(Transaction transaction, String data);

    /**
     * Callback indicating failure
     * 
     * @param mposError
     *            The {@link MposError} describing the occurred error.
     */
    void failure(MposError mposError);
}
