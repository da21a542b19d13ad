package io.mpos.transactions.callbacks;

import io.mpos.errors.MposError;
import io.mpos.transactions.TransactionStatusDetailsCodes;

/**
 * Listens to status changes in a transaction.
 */
public interface TransactionStatusListener {

    /**
     * Called when the transaction is pending.
     */
    void onPending();

    /**
     * Called when the transaction has completed.
     */
    void onCompleted();

    /**
     * Called when the transaction has status details.
     *
     * @param statusDetailsCode status details code
     */
    void onStatusDetails(TransactionStatusDetailsCodes statusDetailsCode);

    /**
     * Called when the transaction failed.
     *
     * @param error error
     */
    void onError(MposError error);
}
