/*
 * Stores charges in the mock transaction storage and checks what it reports through one shared
 * callback. That callback appends each success value, or each failure's error type, to a list that
 * last() reads back.
 */
package io.mpos.storage.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The MOCK offline module stores offline charges here; a batch submission queries and deletes them. */
public class MockTransactionStorageTest {
    private final MockTransactionStorage storage = new MockTransactionStorage();
    private final List<Object> results = new ArrayList<>();
    private final ResultCallback<Object> callback = new ResultCallback<Object>() {
        public void onSuccess(Object result) { results.add(result); }
        public void onFailure(MposError error) { results.add(error.getErrorType()); }
    };

    /**
     * The storage methods want callbacks of different result types. The one untyped callback is
     * cast to each of them, which holds at runtime because generics are erased.
     */
    @SuppressWarnings("unchecked")
    private <T> ResultCallback<T> callback() {
        return (ResultCallback<T>) (ResultCallback<?>) callback;
    }

    private Transaction store(String identifier) {
        DefaultTransaction transaction = new DefaultTransaction(BigDecimal.ONE, Currency.EUR, TransactionType.CHARGE);
        transaction.setIdentifier(identifier);
        storage.insertTransaction(transaction, callback());
        return transaction;
    }

    private Object last() {
        return results.get(results.size() - 1);
    }

    @Test
    public void storingAnIdentifierAgainReplacesTheEarlierEntry() {
        store("a");
        // Storing identifier "a" twice keeps one entry, and a look-up returns the newer object
        // itself.
        Transaction newer = store("a");
        storage.lookupTransaction("a", false, callback());
        assertSame(newer, last());
        storage.queryTransactions(0, 50, false, callback());
        assertEquals(1, ((List<?>) last()).size());
        // An unknown identifier fails with TRANSACTION_REFERENCE_NOT_FOUND.
        storage.lookupTransaction("b", false, callback());
        assertEquals(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, last());
    }

    @Test
    public void batchPagesAreQueriedAndDeletedFromTheFront() {
        store("a");
        store("b");
        Transaction third = store("c");
        // With a, b and c stored, offset 1 and limit 50 return b and c, which is two entries.
        storage.queryTransactions(1, 50, false, callback());
        assertEquals(2, ((List<?>) last()).size());
        // Deleting from offset 0 with count 2 removes a and b and leaves only c. An offset past
        // that single remaining entry then fails with TRANSACTION_REFERENCE_NOT_FOUND instead of
        // giving an empty list.
        storage.deleteTransactions(0, 2, callback());
        storage.queryTransactions(0, 50, false, callback());
        assertEquals(List.of(third), last());
        storage.queryTransactions(1, 50, false, callback());
        assertEquals(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, last());
    }
}
