/*
 * Transaction storage that keeps nothing. Inserts, updates and deletes only log and report
 * success. A lookup succeeds with null, and a query succeeds with a new empty list. Every callback
 * runs on the calling thread before the method returns.
 */
package io.mpos.mock.storage;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class MockTransactionStorage implements TransactionStorage {

    @Override
    public final void insertTransaction(Transaction transaction,
                                        ResultCallback<Void> callback) {
        Log.i("MockTxStorage", "insertTransaction");
        callback.onSuccess(null);
    }

    @Override
    public final void updateTransaction(Transaction transaction,
                                        ResultCallback<Void> callback) {
        Log.i("MockTxStorage", "updateTransaction");
        callback.onSuccess(null);
    }

    @Override
    public final void deleteTransactions(int limit,
                                         int offset,
                                         ResultCallback<Void> callback) {
        // Limit and offset are ignored, and nothing is removed, because nothing was ever kept.
        Log.i("MockTxStorage", "deleteTransactions");
        callback.onSuccess(null);
    }

    @Override
    public final void deleteAllTransactions(ResultCallback<Void> callback) {
        Log.i("MockTxStorage", "deleteAllTransactions");
        callback.onSuccess(null);
    }

    @Override
    public final void lookupTransaction(String identifier,
                                        boolean clientTransactionReferenceLookup,
                                        ResultCallback<Transaction> callback) {
        Log.i("MockTxStorage", "lookupTransaction");
        // The lookup reports success with a null transaction instead of failing. A caller that
        // treats success as "found" must therefore handle null; the identifier and the lookup flag
        // are ignored.
        callback.onSuccess(null);
    }

    @Override
    public final void queryTransactions(int limit,
                                        int offset,
                                        boolean includeDetails,
                                        ResultCallback<List<Transaction>> callback) {
        Log.i("MockTxStorage", "queryTransaction");
        // Limit, offset and includeDetails are ignored, so every query returns an empty result.
        callback.onSuccess(new ArrayList<Transaction>());
    }

}
