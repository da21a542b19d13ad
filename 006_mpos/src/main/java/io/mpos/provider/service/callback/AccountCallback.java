package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The outcome of a backend call on the account of a transaction.
 */
public interface AccountCallback {

    void success(Transaction transaction);

    void failure(Transaction transaction, MposError error);
}
