/*
 * Reports an executed transaction; on failure, the transaction is passed along with the error.
 */
package io.mpos.app.provider.callbacks;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface ExecuteCallback {

    void success(Transaction transaction);

    void failure(Transaction transaction, MposError error);
}
