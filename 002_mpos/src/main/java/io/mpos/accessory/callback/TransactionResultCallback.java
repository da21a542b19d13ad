package io.mpos.accessory.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callback interface for the reporting the result of a call that expects a
 * {@link io.mpos.transactions.Transaction} back.
 */
public interface TransactionResultCallback {
    /**
     * Called if the corresponding call was successful.
     * 
     * @param transaction
     *            The {@link io.mpos.transactions.Transaction} which is the result
     *            of the call.
     */
    void success(Transaction transaction);

    /**
     * Called if the call to the {@link io.mpos.provider.Provider} was not
     * successful.
     * 
     * @param mposError
     *            The {@link MposError} describing the occurred error
     */
    void failure(MposError mposError);
}
