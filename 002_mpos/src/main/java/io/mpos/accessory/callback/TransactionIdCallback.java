package io.mpos.accessory.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback interface for the call that converts a transaction identifier into a {@link Transaction}.
 */
public interface TransactionIdCallback {

    /**
     * Callback to indicate that the conversion was successful
     *
     * @param toExecuteTransactionId
     * 		  the {@link String} ID that identifies the requested {@link Transaction}.
     * @param transaction
     * 		  the requested {@link Transaction}
     * @param initiatingTransactionId
     *        the {@link String} ID of the initiating {@link Transaction}.
     */
    void success(String toExecuteTransactionId, Transaction transaction, String initiatingTransactionId);

    /**
     * Callback to indicate that there was an error during the conversion.
     * @param toExecuteTransactionId
     *        the {@link String} ID that identifies the requested {@link Transaction}.
     * @param mposError
     *            the {@link MposError} describing the occurred error
     */
    void failure(String toExecuteTransactionId, MposError mposError);
}
