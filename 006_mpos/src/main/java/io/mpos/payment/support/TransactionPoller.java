package io.mpos.payment.support;

import io.mpos.core.TransactionQueryService;
import io.mpos.errors.MposError;
import io.mpos.provider.service.callback.TransactionCapabilitiesCallback;
import io.mpos.shared.accessories.AdditionalAccessoryCapabilities;
import io.mpos.transactions.Transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A polling class to query a transaction from a processor until its status is final.
 */
public class TransactionPoller implements PollingController {

    private TransactionQueryService processor;
    private Locale locale;
    private long maxAttempts;
    private long pollInterval;
    private long errorRetryInterval;

    /**
     * One scheduler thread runs every poll task, so the polls for different transactions run one
     * after another. pendingPolls holds the latest future per transaction id so that stopPolling
     * can cancel it.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private Map<String, ScheduledFuture<?>> pendingPolls = Collections.synchronizedMap(new HashMap<>());

    public TransactionPoller(TransactionQueryService processor, Locale locale, long maxAttempts, long pollInterval,
                             long errorRetryInterval) {
        this.processor = processor;
        this.locale = locale;
        this.maxAttempts = maxAttempts;
        this.pollInterval = pollInterval;
        this.errorRetryInterval = errorRetryInterval;
    }

    /**
     * Starts a polling operation to check the status of a transaction checking the payment processor. Result and
     * errors of the polling operation are returned in the {@link PollListener} passed as argument.
     *
     * @param transactionId the transaction identifier.
     * @param listener the PollListener which may be notified with the result or an error.
     */
    @Override
    public void startPolling(String transactionId, PollListener listener) {
        PollTask task = new PollTask(transactionId, listener);
        // The first query waits pollInterval milliseconds; there is no immediate query.
        ScheduledFuture<?> future = scheduler.schedule(task, pollInterval, TimeUnit.MILLISECONDS);
        pendingPolls.put(transactionId, future);
    }

    /**
     * Stops a polling operation for a transactionId. But does not guarantee that the request is actually cancelled.
     *
     * @param transactionId the transaction identifier of the polling transaction.
     */
    @Override
    public void stopPolling(String transactionId) {
        ScheduledFuture<?> pollTaskFuture = pendingPolls.get(transactionId);

        if (pollTaskFuture != null) {
            // cancel(true) interrupts a running task, and the callbacks check that interrupt. The
            // entry stays in pendingPolls.
            pollTaskFuture.cancel(true);
        }
    }

    /**
     * A Runnable that queries the payment processor for the current status of a transaction.
     */
    private class PollTask implements Runnable {

        private String transactionId;
        private PollListener listener;
        /**
         * Counts failed queries only. It is never reset, because the same task instance is
         * rescheduled, so failures add up over the whole poll.
         */
        private long attempts = 0;

        public PollTask(String transactionId, PollListener listener) {
            this.transactionId = transactionId;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Responses for other transaction ids are ignored, so a stray callback cannot end or
            // reschedule this poll.
            processor.fetchAccessoryInfo(transactionId, "", locale, new TransactionCapabilitiesCallback() {

                @Override
                public void success(String transactionIdentifier, Transaction result,
                                    AdditionalAccessoryCapabilities capabilities) {
                    if (Thread.currentThread().isInterrupted()) {
                        // Polling was cancelled, ignore this response
                        return;
                    }

                    if (PollTask.this.transactionId.equals(transactionIdentifier)) {
                        // processed the transaction and check its status
                        handleStatus(transactionIdentifier, result);
                    }
                    // anything else can be ignored, since it is not meant for us
                }

                @Override
                public void failure(String transactionIdentifier, MposError error) {
                    if (Thread.currentThread().isInterrupted()) {
                        // Polling was cancelled, ignore this response
                        return;
                    }

                    if (PollTask.this.transactionId.equals(transactionIdentifier)) {
                        handleError(transactionIdentifier, error);
                    }
                    // anything else can be ignored, since it is not meant for us
                }

            });
        }

        private void handleStatus(String transactionId, Transaction transaction) {
            // A null status is treated as not final and polled again. Only failures count toward
            // maxAttempts, so non-final successes keep polling at pollInterval.
            if (transaction.getStatus() != null && transaction.getStatus().isFinal()) {
                pendingPolls.remove(transactionId);
                listener.onResult(transaction);
            } else {
                // re-schedule
                ScheduledFuture<?> future =
                    scheduler.schedule(this, pollInterval, TimeUnit.MILLISECONDS);
                pendingPolls.put(this.transactionId, future);
            }
        }

        private void handleError(String transactionId, MposError error) {
            this.attempts++;

            // With maxAttempts 3, failures one and two retry after errorRetryInterval and the
            // third reports onError.
            if (this.attempts == maxAttempts) {
                pendingPolls.remove(transactionId);
                listener.onError(error);
            } else {
                // re-schedule after the errorRetryInterval
                ScheduledFuture<?> future =
                    scheduler.schedule(this, errorRetryInterval, TimeUnit.MILLISECONDS);
                pendingPolls.put(this.transactionId, future);
            }
        }

    }

}
