/*
 * Simulates reading a card. readCard starts a background task that waits the long configured delay
 * and then reports one of four outcomes, chosen by the configuration: a fixed swiped card, a busy
 * error, a generic error or an abort. An abort call can race that task. Each read gets its own
 * AtomicBoolean, and only the side that flips it from false to true may call the listener, so one
 * read produces at most one callback.
 */
package io.mpos.mock.accessories.payment.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultCardDetails;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MockCardComponent implements CardComponent {

    MockConfiguration configuration = DefaultMockConfiguration.getInstance();
    ReadCardListener cardListener;
    boolean reading;
    /**
     * Token of the most recent read. It is compared by identity, so a finished older task cannot
     * clear the flags of a newer read.
     */
    volatile AtomicBoolean readClaimed;

    @Override
    public final void readCard(ReadCardParameters parameters, final ReadCardListener cardListener) {
        this.cardListener = cardListener;
        final AtomicBoolean claimed = new AtomicBoolean(false);
        this.readClaimed = claimed;
        this.reading = true;

        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());
                // If abort has already claimed this read, the configured result is dropped and the
                // listener hears nothing more from this task.
                if (!claimed.compareAndSet(false, true)) {
                    return null;
                }
                // Read after the delay, so the behaviour in force when the read completes decides
                // the outcome.
                MockConfiguration.ReadCardBehavior response = configuration.getReadCardBehaviour();

                switch (response) {
                    case CARD_SWIPED:
                        // Every swipe reports the same fixed card details, with expiry year 22 and
                        // month 9.
                        DefaultCardDetails cardDetails = new DefaultCardDetails();
                        cardDetails.setCardNumber("9752211275197253");
                        cardDetails.setTrack2(";9752211275197253=22095210200000511000?1");
                        cardDetails.setTrack3(";9001=1752000425432802=151091683=97522112=02=000000=955=220930=120904=0752=00?7");
                        cardDetails.setMaskedCardNumber("975221XXXXXX7253");
                        cardDetails.setExpiryYear(22);
                        cardDetails.setExpiryMonth(9);
                        cardListener.success(cardDetails);
                        break;
                    case IS_BUSY:
                        cardListener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY,
                                "Mock ReadCardBehaviour.BUSY"));
                        break;
                    case ABORTED:
                        cardListener.aborted();
                        break;
                    case FAILED:
                        cardListener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR,
                                "Mock ReadCardBehaviour.FAILED"));
                        break;
                    default:
                        break;
                }

                // Clears the busy flag only if no later readCard has replaced the token. For
                // example, if read A is superseded by read B and A then finishes, reading stays
                // true for B.
                if (readClaimed == claimed) {
                    reading = false;
                }
                return null;
            }
        });
    }

    @Override
    public final void abort() {
        // Abort acts only while a read is marked in progress, and only if it wins the claim. If
        // the task has already reported, compareAndSet fails and no second callback is sent.
        if (reading) {
            if (cardListener != null && readClaimed.compareAndSet(false, true)) {
                cardListener.aborted();
                reading = false;
            }
        }
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.CARD;
    }
}
