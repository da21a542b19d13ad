package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Hears the end of deleting the stored offline configurations; the error is null on success.
 */
public interface DeleteStoredConfigurationsListener {

    void onCompleted(MposError error);
}
