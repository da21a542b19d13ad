/*
 * Tests the offline module of a provider obtained through
 * MockTransactionProviderTest.mockProvider. Most tests first synchronize configuration, then run
 * an offline card charge with the shared Outcome listener. They then submit, look up, query or
 * delete what the offline module holds. Each asynchronous call is awaited through a latch with a
 * 60-second limit, and callback errors are passed out in AtomicReferences. One test instead drives
 * the two metrics-submit workflows directly with a MetricsStorage whose reads always fail.
 */
package io.mpos.java;

import static io.mpos.java.MockTransactionProviderTest.MOCK_READER;
import static io.mpos.java.MockTransactionProviderTest.mockProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.offline.storage.MetricsStorage;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Offline module jobs: configuration sync and an offline charge, then submit batch, look up,
 * query, delete stored.
 */
public class OfflineModuleTest {

    /**
     * Waits for synchronization and requires it to end without error before returning; every test
     * here that charges offline starts from a provider that has passed this step.
     */
    static TransactionProvider syncedProvider() throws InterruptedException {
        TransactionProvider provider = mockProvider();
        CountDownLatch synced = new CountDownLatch(1);
        AtomicReference<MposError> syncError = new AtomicReference<>();
        provider.synchronizeConfiguration((details, error) -> {
            syncError.set(error);
            synced.countDown();
        });
        assertTrue("sync did not complete", synced.await(60, TimeUnit.SECONDS));
        assertNull(syncError.get());
        return provider;
    }

    static Transaction offlineCharge(TransactionProvider provider, String amount) throws InterruptedException {
        TransactionParameters charge = new TransactionParameters.Builder()
                .charge(new BigDecimal(amount), Currency.EUR)
                .subject("offline charge")
                .build();
        MockTransactionProviderTest.Outcome outcome = new MockTransactionProviderTest.Outcome();
        // The offline module's start takes an extra argument, passed as null here, and uses the
        // same Outcome that answers signature and selection steps.
        provider.getOfflineModule().startTransaction(charge, MOCK_READER, null, outcome);
        Transaction transaction = outcome.await();
        // An offline charge must end ACCEPTED, not the APPROVED that the online tests expect.
        assertEquals(TransactionStatus.ACCEPTED, transaction.getStatus());
        return transaction;
    }

    @Test
    public void offlineChargeAfterSyncIsStoredThenFoundByLookupAndQuery() throws Exception {
        TransactionProvider provider = syncedProvider();
        Transaction stored = offlineCharge(provider, "3.10");
        CountDownLatch looked = new CountDownLatch(1);
        AtomicReference<Transaction> found = new AtomicReference<>();
        // The lookup goes through the offline module and must find the charge just made, by its
        // identifier.
        provider.getOfflineModule().lookupTransaction(stored.getIdentifier(), (identifier, transaction, error) -> {
            found.set(transaction);
            looked.countDown();
        });
        assertTrue("lookup did not complete", looked.await(60, TimeUnit.SECONDS));
        assertNotNull(found.get());
        assertEquals(stored.getIdentifier(), found.get().getIdentifier());

        CountDownLatch queried = new CountDownLatch(1);
        AtomicReference<List<Transaction>> listed = new AtomicReference<>();
        AtomicReference<MposError> error = new AtomicReference<>();
        // Not ascending, from offset 0, at most 20 entries; the test requires at least one entry
        // and that the first one is ACCEPTED.
        provider.getOfflineModule().queryTransactions(new FilterParameters.Builder().build(), false, 0, 20, (filter, ascending, offset, limit, transactions, queryError) -> {
            listed.set(transactions);
            error.set(queryError);
            queried.countDown();
        });
        assertTrue("query did not complete", queried.await(60, TimeUnit.SECONDS));
        assertNull(error.get());
        assertTrue(listed.get().size() >= 1);
        assertEquals(TransactionStatus.ACCEPTED, listed.get().get(0).getStatus());
    }

    @Test
    public void submitBatchCompletesOnceTheStoreIsDrained() throws Exception {
        TransactionProvider provider = syncedProvider();
        offlineCharge(provider, "3.00");
        CountDownLatch submitted = new CountDownLatch(1);
        AtomicReference<SubmitTransactionsBatchProcessDetails> result = new AtomicReference<>();

        // The callback gets one details object; success means it carries no error and an empty
        // list of failed transactions.
        provider.getOfflineModule().submitTransactionsBatch(details -> {
            result.set(details);
            submitted.countDown();
        });

        assertTrue("batch did not complete", submitted.await(60, TimeUnit.SECONDS));
        assertNull(result.get().getError());
        assertTrue(result.get().getFailedTransactions().isEmpty());
    }

    @Test
    public void failedMetricsQueryKeepsTheStoredMetrics() throws Exception {
        AtomicInteger deletes = new AtomicInteger();
        // insertMetrics and deleteMetrics succeed, but every queryMetrics call fails, so any
        // delete counted here would follow a failed read.
        MetricsStorage unreadable = new MetricsStorage() {
            @Override public void insertMetrics(BackendMetricsDTO dto, ResultCallback<Void> callback) {
                callback.onSuccess(null);
            }
            @Override public void queryMetrics(int offset, int limit, ResultCallback<List<BackendMetricsDTO>> callback) {
                callback.onFailure(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "read failed"));
            }
            @Override public void deleteMetrics(int offset, int limit, ResultCallback<Void> callback) {
                deletes.incrementAndGet();
                callback.onSuccess(null);
            }
        };
        // One count for each workflow's completion callback; both must fire even though every read
        // fails.
        CountDownLatch completed = new CountDownLatch(2);

        // Two classes with the same simple name from different packages, each given a null first
        // argument; this one runs with start and the next one with submit.
        new io.mpos.internal.workflow.sync.SubmitMetricsWorkflow(null, unreadable, error -> completed.countDown()).start();
        new io.mpos.workflow.offline.SubmitMetricsWorkflow(null, unreadable, error -> completed.countDown()).submit();

        assertTrue("metrics submit did not complete", completed.await(60, TimeUnit.SECONDS));
        // Zero deletes means neither workflow removed stored metrics after its read failed.
        assertEquals(0, deletes.get());
    }

    @Test
    public void deleteStoredTransactionsAndConfigurations() throws Exception {
        TransactionProvider provider = syncedProvider();
        offlineCharge(provider, "3.30");
        // Both deletions are started before either is awaited, and the two-count latch releases
        // only once each callback has fired.
        CountDownLatch deleted = new CountDownLatch(2);
        AtomicReference<MposError> transactionsError = new AtomicReference<>();
        AtomicReference<MposError> configurationsError = new AtomicReference<>();

        provider.getOfflineModule().deleteStoredTransactions(error -> {
            transactionsError.set(error);
            deleted.countDown();
        });
        provider.getOfflineModule().deleteStoredConfigurations(error -> {
            configurationsError.set(error);
            deleted.countDown();
        });

        assertTrue("delete did not complete", deleted.await(60, TimeUnit.SECONDS));
        assertNull(transactionsError.get());
        assertNull(configurationsError.get());
    }
}
