package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The outcome of preparing a transaction at the backend.
 */
public interface TransactionPreparedCallback {

    void success(Transaction transaction);

    void failure(MposError error);
}
