/*
 * Records which kinds of process are running, using atomic booleans for card, accessory and batch
 * submission and an atomic counter for non-card processes. One instance is shared by the modules
 * created in DefaultTransactionProvider. Each value is updated independently, so isOngoing
 * combines four separate reads rather than one snapshot.
 */
package io.mpos.shared.transactionprovider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ProcessTracker {

    private AtomicBoolean cardProcessOngoing = new AtomicBoolean(false);
    private AtomicBoolean accessoryProcessOngoing = new AtomicBoolean(false);
    /**
     * A count rather than a flag, so several non-card processes can overlap; each increment needs
     * a matching decrement.
     */
    private AtomicInteger nonCardProcessOngoingCount = new AtomicInteger(0);
    private AtomicBoolean batchSubmissionProcessOngoing = new AtomicBoolean(false);


    public void setCardProcessOngoing(boolean ongoing) {
        cardProcessOngoing.set(ongoing);
    }

    public void setAccessoryProcessOngoing(boolean ongoing) {
        accessoryProcessOngoing.set(ongoing);

    }
    public void incrementNonCardProcessOngoing() {
        nonCardProcessOngoingCount.incrementAndGet();
    }

    public void decrementNonCardProcessOngoing() {
        nonCardProcessOngoingCount.decrementAndGet();
    }

    public boolean isCardProcessOngoing() {
        return cardProcessOngoing.get();
    }

    /**
     * Only positive counts read as ongoing. For example, two increments and one decrement give 1,
     * which is true, while a count driven to zero or below reads false.
     */
    public boolean isNonCardProcessOngoing() {
        return nonCardProcessOngoingCount.get() > 0;
    }

    public boolean isAccessoryProcessOngoing() {
        return accessoryProcessOngoing.get();
    }

    public boolean isBatchSubmissionProcessOngoing() {
        return batchSubmissionProcessOngoing.get();
    }

    public void setBatchSubmissionProcessOngoing(boolean ongoing) {
        batchSubmissionProcessOngoing.set(ongoing);
    }

    public boolean isOngoing() {
        return cardProcessOngoing.get()
                || accessoryProcessOngoing.get()
                || nonCardProcessOngoingCount.get() > 0
                || batchSubmissionProcessOngoing.get();
    }

    /**
     * Clears all four values at once, which also discards any unmatched increments.
     */
    public void reset() {
        cardProcessOngoing.set(false);
        accessoryProcessOngoing.set(false);
        nonCardProcessOngoingCount.set(0);
        batchSubmissionProcessOngoing.set(false);
    }
}
