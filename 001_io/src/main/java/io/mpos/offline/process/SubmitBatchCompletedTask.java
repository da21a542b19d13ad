/*
 * Runnable fired through the event dispatcher once a batch submission ends; it passes the
 * submission details, which hold the submitted transactions and any error, to the owning process's
 * listener.
 */
package io.mpos.offline.process;

import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;

final class SubmitBatchCompletedTask implements Runnable {
    private SubmitTransactionsBatchProcessImpl owner;
    private SubmitTransactionsBatchProcessDetails details;

    SubmitBatchCompletedTask(SubmitTransactionsBatchProcessImpl owner, SubmitTransactionsBatchProcessDetails details) {
        this.owner = owner;
        this.details = details;
    }

    @Override
    public void run() {
        this.owner.listener.onCompleted(this.details);
    }
}
