/*
 * Delivers the resulting Transaction on success; failure carries only an MposError, with no
 * transaction.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionCallback {
    void success(Transaction transaction);

    void failure(MposError error);
}
