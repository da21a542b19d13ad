/*
 * Reports the result of looking up a transaction by session identifier, and the identifier is
 * passed on both success and failure.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionLookupWithSessionIdentifierListener extends MposListener {
    void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction);
    void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error);
}
