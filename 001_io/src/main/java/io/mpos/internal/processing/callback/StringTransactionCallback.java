/*
 * Delivers a transaction with its identifier and an extra info string, or the identifier with an
 * MposError on failure.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface StringTransactionCallback {

    void success(String transactionIdentifier, Transaction transaction, String info);

    void failure(String transactionIdentifier, MposError error);

}
