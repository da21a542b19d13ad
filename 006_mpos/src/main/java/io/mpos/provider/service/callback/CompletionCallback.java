package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The outcome of completing (or aborting) a transaction at the backend.
 */
public interface CompletionCallback {

    void success(Transaction transaction);

    void failure(Transaction transaction, MposError error);
}
