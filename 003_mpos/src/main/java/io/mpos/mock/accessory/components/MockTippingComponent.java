/*
 * Simulates tip entry on a terminal: each request resets an abort flag and waits the configured
 * long delay on a background task. It then reports an error, no tip, or an entered tip to a list
 * of listeners according to the tipping behavior in the mock configuration. The listener-based
 * form notifies the registered listeners. The parameter-based form notifies a copy of them plus a
 * one-off adapter that turns the raw result into a total, a tip, an abort or a failure for its own
 * listener. abort only sets the shared flag that the pending request checks after its delay.
 */
package io.mpos.mock.accessory.components;

import bolts.Task;

import io.mpos.app.mock.DefaultMockConfiguration;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class MockTippingComponent implements TippingAccessoryComponent {

    // Copy-on-write, so that a listener can remove itself while being notified.
    private List<AskForTipListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Shared by all requests; each new request clears it, so an abort made before a request starts
     * has no effect on that request.
     */
    private boolean aborted = false;

    private MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.TIPPING;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    public void askForTip(final BigDecimal amount, final Currency currency, final BigDecimal defaultTip) {
        // Passes the live listener list, so a listener added during the delay is still notified.
        askForTip(amount, currency, defaultTip, listeners);
    }

    private void askForTip(final BigDecimal amount, final Currency currency, final BigDecimal defaultTip, final List<AskForTipListener> targets) {
        aborted = false;
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());

                // An abort during the delay ends the request as no tip.
                MockConfiguration.TippingAccessoryComponentBehavior behaviour = aborted ? MockConfiguration.TippingAccessoryComponentBehavior.NO_TIP : configuration.getTippingAccessoryComponentBehavior();

                switch (behaviour) {
                    case ERROR:
                        for (AskForTipListener listener : targets) {
                            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Something went wrong."));
                        }
                        break;
                    case NO_TIP:
                        for (AskForTipListener listener : targets) {
                            listener.success(false, null);
                        }
                        break;
                    case ENTERED:
                        // A missing suggested amount falls back to a tip of 1; for example, a null
                        // defaultTip gives success(true, 1).
                        BigDecimal tip = defaultTip != null ? defaultTip : BigDecimal.ONE;
                        for (AskForTipListener listener : targets) {
                            listener.success(true, tip);
                        }
                        break;
                    default:
                        break;
                }
                return null;
            }
        });
    }

    /**
     * Runs the listener-based request above and hands its result to the given listener: a tip as
     * success (added to the transaction amount when the total is asked for), no tip as aborted.
     */
    @Override
    public void askForTip(final AskForTipParameters parameters, final AskForTipListener2 listener) {
        // A snapshot of the registered listeners, so listeners added after this call are not told
        // of this result; the adapter below is added only to the snapshot.
        final List<AskForTipListener> targets = new ArrayList<>(listeners);
        targets.add(new AskForTipListener() {
            @Override
            public void success(boolean userEnteredTip, BigDecimal tipAmount) {
                removeListener(this);
                if (!userEnteredTip) {
                    listener.aborted();
                } else if (parameters.isAskForTotalAmount()) {
                    // With a transaction amount of 10.00 and no suggested amount under ENTERED,
                    // the tip is 1 and the listener receives 11.00.
                    listener.success(parameters.getTransactionAmount().add(tipAmount));
                } else {
                    listener.success(tipAmount);
                }
            }

            @Override
            public void failure(MposError mposError) {
                removeListener(this);
                listener.failure(mposError);
            }
        });
        askForTip(parameters.getTransactionAmount(), parameters.getCurrency(), parameters.getSuggestedAmount(), targets);
    }

    public void addListener(AskForTipListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AskForTipListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void abort() {
        // Takes effect only if set before the pending request's delay ends; after that, the result
        // has already been chosen.
        aborted = true;
    }

}
