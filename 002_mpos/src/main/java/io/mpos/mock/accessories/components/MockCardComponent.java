/*
 * Simulates card reading. Each readCard starts a background task that waits the configured long
 * delay and then reports the configured outcome to that read's listener. abort can report aborted
 * instead, and a per-read flag that both sides claim with compareAndSet lets only one of them
 * report for a read. The fields guarded by the instance lock always describe the most recent read.
 */
package io.mpos.mock.accessories.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.transactions.CardDetails;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class MockCardComponent implements CardComponent {

    /**
     * Captured once when the component is created.
     */
    private MockConfiguration configuration = DefaultMockConfiguration.getCurrent();

    private boolean inProgress;
    private ReadCardListener readCardListener;
    private AtomicBoolean readDone;

    @Override
    public void readCard(final ReadCardParameters parameters, final ReadCardListener listener) {
        // Kept in a field so that abort() can reach it. A later readCard replaces it, and each
        // background task reports to the listener of its own read.
        final AtomicBoolean done = new AtomicBoolean(false);
        synchronized (this) {
            readCardListener = listener;
            readDone = done;
            inProgress = true;
        }

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());
                // If abort already claimed this read, the outcome is dropped so the listener is
                // not told twice.
                if (!done.compareAndSet(false, true)) {
                    return null;
                }

                MockConfiguration.ReadCardBehavior readCardBehaviour = configuration.getReadCardBehaviour();
                // A behaviour not listed in this switch reports nothing, though the read is still
                // marked finished.
                switch (readCardBehaviour) {
                    case CARD_SWIPED:
                        listener.success(createCardDetails());
                        break;
                    case ABORTED:
                        listener.aborted();
                        break;
                    case FAILED:
                        listener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mock ReadCardBehaviour.FAILED"));
                        break;
                    case IS_BUSY:
                        listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock ReadCardBehaviour.BUSY"));
                        break;
                }

                synchronized (MockCardComponent.this) {
                    // Only the newest read may clear inProgress. Example: read A starts, then read
                    // B starts and replaces readDone; when A finishes, readDone holds B's flag, so
                    // inProgress stays true for B.
                    if (readDone == done) {
                        inProgress = false;
                    }
                }

                return null;
            }
        });
    }

    @Override
    public void abort() {
        synchronized (this) {
            // Acts only on the most recent read, and earlier reads still report their own outcome.
            // The listener is called while the lock is held. The sleeping task is not interrupted;
            // when it wakes it finds the flag already taken.
            if(inProgress && readCardListener != null && readDone.compareAndSet(false, true)) {
                readCardListener.aborted();
                inProgress = false;
            }
        }
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.CARD;
    }

    @Override
    public boolean isBusy() {
        // Reports false even while a read is in progress.
        return false;
    }

    private CardDetails createCardDetails() {
        // Fixed test data. Each call builds a new object, and the expiry is set directly rather
        // than read from the track strings.
        DefaultCardDetails cardDetails = new DefaultCardDetails();
        cardDetails.setCardNumber("9752211275197253");
        cardDetails.setTrack2(";9752211275197253=22095210200000511000?1");
        cardDetails.setTrack3(";9001=1752000425432802=151091683=97522112=02=000000=955=220930=120904=0752=00?7");
        cardDetails.setMaskedCardNumber("975221XXXXXX7253");
        cardDetails.setExpiryYear(22);
        cardDetails.setExpiryMonth(9);
        return cardDetails;
    }
}
