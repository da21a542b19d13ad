package io.sydatra.payserver.server.service.sdk.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Result of a transaction query: the transactions found, or the error.
 */
public interface QueryTransactionsListener {
    void onCompleted(List<Transaction> transactions, MposError error);
}
