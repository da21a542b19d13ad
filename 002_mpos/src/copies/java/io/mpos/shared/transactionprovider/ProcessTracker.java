/*
 * Holds three independent busy flags, for card, non-card and accessory processes, shared by every
 * module and process that receives the same instance. Each flag is an AtomicBoolean, so a value
 * set on one thread is seen by reads on others. isOngoing is true when any flag is set.
 */
package io.mpos.shared.transactionprovider;

import java.util.concurrent.atomic.AtomicBoolean;

public class ProcessTracker {

    private AtomicBoolean cardProcessOngoing = new AtomicBoolean(false);
    private AtomicBoolean nonCardProcessOngoing = new AtomicBoolean(false);
    private AtomicBoolean accessoryProcessOngoing = new AtomicBoolean(false);

    public void setCardProcessOngoing(boolean onGoing) {
        cardProcessOngoing.set(onGoing);
    }

    public void setNonCardProcessOngoing(boolean onGoing) {
        nonCardProcessOngoing.set(onGoing);
    }

    public void setAccessoryProcessOngoing(boolean onGoing) {
        accessoryProcessOngoing.set(onGoing);
    }

    public boolean isCardProcessOngoing() {
        return cardProcessOngoing.get();
    }

    public boolean isNonCardProcessOngoing() {
        return nonCardProcessOngoing.get();
    }

    public boolean isAccessoryProcessOngoing(){
        return accessoryProcessOngoing.get();
    }

    public boolean isOngoing(){
        return cardProcessOngoing.get() || nonCardProcessOngoing.get() || accessoryProcessOngoing.get();
    }

    /**
     * The accessory flag is not touched here; it is cleared by the accessory process listeners in
     * DefaultAccessoryModule.
     */
    public void reset() {
        setCardProcessOngoing(false);
        setNonCardProcessOngoing(false);
    }
}
