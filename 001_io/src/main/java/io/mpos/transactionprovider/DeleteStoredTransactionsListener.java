package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Hears the end of deleting the stored offline transactions; the error is null on success.
 */
public interface DeleteStoredTransactionsListener {

    void onCompleted(MposError error);
}
