/*
 * Delivers a transaction plus an info string on success, or an MposError alone.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionStringCallback {

    void success(Transaction transaction, String info);

    void failure(MposError error);

}
