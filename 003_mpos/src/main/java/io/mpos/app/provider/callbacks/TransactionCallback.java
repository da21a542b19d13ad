/*
 * Reports a transaction that was looked up, or an error; each comes with the identifier string.
 */
package io.mpos.app.provider.callbacks;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionCallback {

    void success(String identifier, Transaction transaction);

    void failure(String identifier, MposError error);
}
