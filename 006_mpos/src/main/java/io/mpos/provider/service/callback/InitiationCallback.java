package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The outcome of initiating (or resuming) a transaction at the backend.
 */
public interface InitiationCallback {

    void success(Transaction transaction);

    void failure(MposError error);
}
