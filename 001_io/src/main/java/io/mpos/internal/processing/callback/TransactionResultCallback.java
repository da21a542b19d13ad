/*
 * Delivers a Transaction on success; failure hands back the transaction together with the
 * MposError.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionResultCallback {
    void success(Transaction transaction);

    void failure(Transaction transaction, MposError error);
}
