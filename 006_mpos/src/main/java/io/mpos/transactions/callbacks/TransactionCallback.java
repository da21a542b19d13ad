package io.mpos.transactions.callbacks;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Defines what to do when a transaction is complete
 */
public interface TransactionCallback {

    /**
     * Called with the transaction that resulted from the operation.
     * @param transaction A transaction object.
     */
    void onTransaction(Transaction transaction);

    /**
     * Called in case a transaction failed.
     * @param mposError An error object.
     */
    void onError(MposError mposError);
}
