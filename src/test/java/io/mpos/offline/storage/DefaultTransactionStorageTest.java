/*
 * Saves two documents into a small in-memory DocumentStore and calls deleteAllTransactions on
 * DefaultTransactionStorage. A latch waits for either callback, and the test expects no failure
 * and an empty map. Only save and deleteRange change the map, while delete and the other methods
 * do nothing or return null. The store can therefore end up empty only if the storage deletes
 * through deleteRange.
 */
package io.mpos.offline.storage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.persistence.DocumentStore;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.storage.Item;
import io.mpos.storage.ItemList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The offline transaction storage on an in-memory document store. */
public class DefaultTransactionStorageTest {

    /** Keeps the documents in insertion order; only what the test uses does anything. */
    static final class MemoryStore implements DocumentStore<LocalOfflineTransactionDTO> {
        /**
         * A LinkedHashMap keeps the keys in save order, so the skip and count positions used by
         * deleteRange refer to a fixed order.
         */
        final Map<String, Item<LocalOfflineTransactionDTO>> documents = new LinkedHashMap<>();

        @Override public void save(String id, Item<LocalOfflineTransactionDTO> item) { documents.put(id, item); }
        @Override public void update(String id, Item<LocalOfflineTransactionDTO> item) { }
        @Override public void create(String id, Item<LocalOfflineTransactionDTO> item) { }
        @Override public ItemList<LocalOfflineTransactionDTO> load(String id) { return null; }
        @Override public ItemList<LocalOfflineTransactionDTO> loadRange(int skip, int count) { return null; }
        @Override public void delete(String id) { }
        @Override public void deleteRange(int skip, int count) {
            // The keys are copied first because removing from the map while walking its own key
            // set would throw ConcurrentModificationException. Math.min clamps the end, so skip 0
            // with count 10 on two documents removes just those two. A skip larger than the map
            // size makes subList throw.
            for (String id : new ArrayList<>(documents.keySet()).subList(skip, Math.min(documents.size(), skip + count))) {
                documents.remove(id);
            }
        }
        @Override public void close() { }
    }

    @Test
    public void deleteAllTransactionsEmptiesTheStore() throws Exception {
        MemoryStore store = new MemoryStore();
        store.save("first", new Item<>(new LocalOfflineTransactionDTO()));
        store.save("second", new Item<>(new LocalOfflineTransactionDTO()));
        // The callback may come on another thread, so the test blocks on this latch until
        // onSuccess or onFailure counts it down.
        CountDownLatch done = new CountDownLatch(1);
        // Carries any failure from the callback thread back to the test thread.
        AtomicReference<MposError> error = new AtomicReference<>();

        new DefaultTransactionStorage(store, new SimpleDateFormat()).deleteAllTransactions(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                done.countDown();
            }

            @Override
            public void onFailure(MposError failure) {
                error.set(failure);
                done.countDown();
            }
        });

        // The wait is bounded at 10 seconds, and a false result means neither callback arrived.
        assertTrue("delete did not complete", done.await(10, TimeUnit.SECONDS));
        assertNull(error.get());
        assertTrue(store.documents.isEmpty());
    }
}
