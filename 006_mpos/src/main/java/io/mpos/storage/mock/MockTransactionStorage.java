/*
 * Holds transactions in an in-memory list in place of persistent TransactionStorage. Both insert
 * methods go through upsertTransactions, so a transaction whose identifier is already stored is
 * removed by equality and appended again at the end. Lookups scan by identifier, queries and
 * deletes work on offset and limit windows like the metrics mock, and the forceRefresh flags are
 * ignored. Every callback is invoked synchronously before the method returns.
 */
package io.mpos.storage.mock;

import io.mpos.offline.storage.TransactionStorage;
import io.mpos.errors.ErrorType;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MockTransactionStorage implements TransactionStorage {

    private final List<Transaction> transactions = new ArrayList<>();

    @Override
    public void insertTransaction(Transaction transaction, ResultCallback<Void> callback) {
        Log.i("MockTxStorage","insertTransaction");
        upsertTransactions(Collections.singletonList(transaction));
        callback.onSuccess(null);
    }

    /**
     * Upserts the whole list in order and reports one success after all of them.
     */
    public void insertTransactions(List<Transaction> transactions, ResultCallback<Void> callback) {
        Log.i("MockTxStorage","insertTransaction");
        upsertTransactions(transactions);
        callback.onSuccess(null);
    }

    @Override
    public void updateTransaction(Transaction transaction, ResultCallback<Void> callback) {
        Log.i("MockTxStorage","updateTransaction");
        // Finds the entry by equals; if none matches, indexOf gives -1 and set throws
        // IndexOutOfBoundsException before the callback runs.
        int index = transactions.indexOf(transaction);
        transactions.set(index, transaction);
        callback.onSuccess(null);
    }

    @Override
    public void deleteTransactions(int offset, int limit, ResultCallback<Void> callback) {
        Log.i("MockTxStorage","deleteTransactions");
        int toIndex = Math.min(transactions.size(), offset + limit);
        // each removal shifts the following elements down to the same index
        for (int i = offset; i < toIndex; i++) {
            transactions.remove(offset);
        }
        callback.onSuccess(null);
    }

    @Override
    public void deleteAllTransactions(ResultCallback<Void> callback) {
        Log.i("MockTxStorage","deleteAllTransactions");
        transactions.clear();
        callback.onSuccess(null);
    }

    @Override
    public void lookupTransaction(String identifier, boolean forceRefresh, ResultCallback<Transaction> callback) {
        Log.i("MockTxStorage","lookupTransaction");
        for (Transaction t : transactions) {
            // Calling equals on identifier means a null identifier throws NullPointerException;
            // the first match in list order wins.
            if (identifier.equals(t.getIdentifier())) {
                callback.onSuccess(t);
                return;
            }
        }
        callback.onFailure(new DefaultMposError(
                ErrorType.TRANSACTION_REFERENCE_NOT_FOUND,
                String.format("No transaction found with id '%s'", identifier)
        ));
    }

    @Override
    public void queryTransactions(int offset, int limit, boolean forceRefresh, ResultCallback<List<Transaction>> callback) {
        Log.i("MockTxStorage","queryTransaction");
        // Same window rule as the metrics mock: with 4 transactions, offset 2 and limit 5 return
        // indices 2 to 3, and offset 4 fails.
        if (offset < 0 || offset >= transactions.size()) {
            callback.onFailure(new DefaultMposError(
                    ErrorType.TRANSACTION_REFERENCE_NOT_FOUND,
                    String.format("No transaction found with offset '%d' and limit '%d'", offset, limit)
            ));
        } else {
            int toIndex = offset + Math.min(limit, transactions.size() - offset);
            callback.onSuccess(transactions.subList(offset, toIndex));
        }
    }

    private void upsertTransactions(List<Transaction> transactionList) {
        for (Transaction t : transactionList) {
            // Existence is checked by identifier, while the removal below matches by equals on the
            // incoming transaction.
            Transaction existing = findTransactionById(t.getIdentifier());
            if (existing != null) {
                // remove to allow adding updated version of the same transaction
                transactions.remove(t);
            }
            transactions.add(t);
        }
    }

    private Transaction findTransactionById(String id) {
        for (Transaction t : transactions) {
            // Entries without an identifier are skipped, so a null id never matches.
            if (t.getIdentifier() != null && t.getIdentifier().equals(id)) {
                return t;
            }
        }
        return null;
    }
}
