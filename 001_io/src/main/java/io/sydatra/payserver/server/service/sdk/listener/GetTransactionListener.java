package io.sydatra.payserver.server.service.sdk.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Result of a transaction lookup: the transaction, or the error.
 */
public interface GetTransactionListener {
    void onCompleted(String transactionIdentifier, Transaction transaction, MposError error);
}
