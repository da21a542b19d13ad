package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callbacks for looking up a transaction by its identifier.
 */
public interface TransactionLookupWithTransactionIdentifierListener extends MposListener {
    /**
     * Both callbacks pass back the identifier that was looked up, alongside the transaction or the
     * error.
     */
    void onTransactionLookupWithTransactionIdentifierSuccess(String transactionIdentifier, Transaction transaction);
    void onTransactionLookupWithTransactionIdentifierFailure(String transactionIdentifier, MposError error);
}
