package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The outcome of requesting the signature of a transaction at the backend.
 */
public interface SignatureCallback {

    void success(Transaction transaction);

    void failure(Transaction transaction, MposError error);
}
