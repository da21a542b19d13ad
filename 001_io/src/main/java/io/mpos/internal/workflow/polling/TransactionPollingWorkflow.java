/*
 * Polls the query processor for one transaction until it reaches a final status, then hands it to
 * the caller's callback. lookupTransaction schedules a PollTask on the scheduler thread, and from
 * each answer the task either finishes, reports or schedules itself again. pendingPolls holds the
 * next future of each identifier and acts as the shared flag that a poll is still live: finish and
 * reportAborted remove the entry, and answers that find no entry are dropped.
 */
package io.mpos.internal.workflow.polling;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.TransactionFilterOperations;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.transactions.Transaction;
import io.mpos.workflow.card.TransactionLookup;
import io.mpos.workflow.card.TransactionResultCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Looks a transaction up with the query processor until its status is final. Each query waits
 * pollInterval milliseconds; a failed query is retried after errorRetryInterval, and the
 * maxAttempts-th failure is reported.
 */
public class TransactionPollingWorkflow implements TransactionLookup {

    private final TransactionFilterOperations processor;
    private final Locale locale;
    /**
     * Failures allowed over the whole poll; with 3, the first two are retried and the third is
     * reported, while 0 or 1 reports the first failure.
     */
    private final long maxAttempts;
    private final long pollInterval;
    private final long errorRetryInterval;

    /**
     * One daemon thread starts every query, so queries of all transactions run one after another
     * and the thread does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "transaction-polling");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by transaction identifier and guarded by synchronizing on the map itself; a later
     * schedule for the same identifier replaces the earlier entry.
     */
    private final Map<String, ScheduledFuture<?>> pendingPolls = new HashMap<>();

    public TransactionPollingWorkflow(TransactionFilterOperations processor, Locale locale, long maxAttempts, long pollInterval, long errorRetryInterval) {
        this.processor = processor;
        this.locale = locale;
        this.maxAttempts = maxAttempts;
        this.pollInterval = pollInterval;
        this.errorRetryInterval = errorRetryInterval;
    }

    @Override
    public void lookupTransaction(String transactionIdentifier, TransactionResultCallback resultCallback) {
        // Even the first query waits pollInterval rather than running at once.
        schedule(new PollTask(transactionIdentifier, resultCallback), pollInterval);
    }

    /**
     * An aborted transaction needs no further lookups, so its pending poll is cancelled.
     */
    @Override
    public void reportAborted(String transactionIdentifier) {
        ScheduledFuture<?> future;
        synchronized (pendingPolls) {
            future = pendingPolls.remove(transactionIdentifier);
        }
        if (future != null) {
            // cancel(true) interrupts a query that is running; an answer that still arrives finds
            // no entry and is dropped.
            future.cancel(true);
        }
    }

    private void schedule(PollTask task, long delay) {
        ScheduledFuture<?> future = scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
        synchronized (pendingPolls) {
            pendingPolls.put(task.transactionIdentifier, future);
        }
    }

    private void finish(String transactionIdentifier) {
        synchronized (pendingPolls) {
            pendingPolls.remove(transactionIdentifier);
        }
    }

    private boolean isPending(String transactionIdentifier) {
        synchronized (pendingPolls) {
            return pendingPolls.containsKey(transactionIdentifier);
        }
    }

    /**
     * Check and schedule share one lock, so an abort between them cannot be undone by re-adding
     * the entry; schedule takes the same monitor again, which Java allows.
     */
    private void reschedule(PollTask task, long delay) {
        synchronized (pendingPolls) {
            if (pendingPolls.containsKey(task.transactionIdentifier)) {
                schedule(task, delay);
            }
        }
    }

    /**
     * The same instance is scheduled again for every retry and poll, which is how failedAttempts
     * carries over from query to query.
     */
    private class PollTask implements Runnable {

        private final String transactionIdentifier;
        private final TransactionResultCallback callback;
        // counts failed queries over the whole poll
        private long failedAttempts = 0;

        PollTask(String transactionIdentifier, TransactionResultCallback callback) {
            this.transactionIdentifier = transactionIdentifier;
            this.callback = callback;
        }

        @Override
        public void run() {
            processor.queryTransactionsByString(transactionIdentifier, locale, new StringTransactionCallback() {
                @Override
                public void success(String identifier, Transaction transaction, String info) {
                    // Answers for other transactions are not meant for this poll.
                    if (!transactionIdentifier.equals(identifier) || !isPending(transactionIdentifier)) {
                        return;
                    }
                    // A null status counts as not final, so the poll goes on.
                    if (transaction.getStatus() != null && transaction.getStatus().isFinal()) {
                        finish(transactionIdentifier);
                        callback.onTransactionSuccess(transaction);
                    } else {
                        // A non-final answer does not reset failedAttempts.
                        reschedule(PollTask.this, pollInterval);
                    }
                }

                @Override
                public void failure(String identifier, MposError error) {
                    if (!transactionIdentifier.equals(identifier) || !isPending(transactionIdentifier)) {
                        return;
                    }
                    failedAttempts++;
                    if (failedAttempts >= maxAttempts) {
                        finish(transactionIdentifier);
                        callback.onTransactionFailure(error);
                    } else {
                        reschedule(PollTask.this, errorRetryInterval);
                    }
                }
            });
        }
    }
}
