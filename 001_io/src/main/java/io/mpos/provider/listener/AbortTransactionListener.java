package io.mpos.provider.listener;

import io.mpos.errors.MposError;

/**
 * Callbacks for a request to abort a transaction.
 */
public interface AbortTransactionListener extends MposListener {
    void onTransactionAbortSuccess();
    void onTransactionAbortFailure(MposError error);
}
