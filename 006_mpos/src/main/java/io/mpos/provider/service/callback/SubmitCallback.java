package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The outcome of submitting a transaction to the backend.
 */
public interface SubmitCallback {

    void success(Transaction transaction);

    void failure(MposError error);
}
