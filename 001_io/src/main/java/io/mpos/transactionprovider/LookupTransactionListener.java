package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Hears the result of a transaction lookup: the transaction, or the error.
 */
public interface LookupTransactionListener {

    void onCompleted(String transactionIdentifier, Transaction transaction, MposError error);
}
