/*
 * Asynchronous storage of offline transactions: insert or update single transactions, look one up
 * by identifier, read or delete ranges, or delete all, each answering through a result callback.
 */
package io.mpos.offline.storage;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.transactions.Transaction;

import java.util.List;

public interface TransactionStorage {
    void insertTransaction(Transaction transaction, ResultCallback<Void> callback);
    void updateTransaction(Transaction transaction, ResultCallback<Void> callback);
    void deleteTransactions(final int offset,final int limit,final ResultCallback<Void> callback);
    void deleteAllTransactions(final ResultCallback<Void> callback);
    void lookupTransaction(String identifier, boolean loadDetails, ResultCallback<Transaction> callback);
    void queryTransactions(int offset, int limit, boolean loadDetails, ResultCallback<List<Transaction>> callback);
}
