/*
 * Simulates tip entry. Each askForTip waits the configured long delay on a background thread.
 * Then, under the instance lock, it records its own listener in tipListener and reports the
 * configured outcome through the notify helpers, which tell every registered AskForTipListener and
 * then that request's listener. Holding the lock across both steps keeps one request from
 * reporting to another request's listener. After abort, every later request reports no tip.
 */
package io.mpos.mock.accessories.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tipping component that reports to two kinds of listener: every AskForTipListener registered with
 * addListener and the AskForTipListener2 passed to the askForTip call being answered.
 */
public class MockTippingComponent implements TippingAccessoryComponent {

    /**
     * Iterated by the notify helpers on the background thread while the instance lock is held;
     * addListener and removeListener run on the caller's thread without that lock.
     */
    private List<AskForTipListener> listeners = new LinkedList<>();
    private AskForTipListener2 tipListener;
    private MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
    /**
     * Set by abort and never cleared. abort does not cut a pending delay short; it only turns the
     * answer into no tip.
     */
    private boolean aborted = false;

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.TIPPING;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    public void askForTip(BigDecimal baseAmount, Currency currency, BigDecimal suggestedAmount) {
        final AskForTipParameters parameters = new AskForTipParameters.Builder().askForTipAmount(baseAmount, currency)
                                                        .suggestedAmount(suggestedAmount)
                                                        .build();
        // No request listener is passed, so the result reaches only the listeners registered with
        // addListener.
        askForTip(parameters, null);
    }

    @Override
    public void askForTip(final AskForTipParameters parameters, final AskForTipListener2 listener) {
        // Kept in a field because the notify helpers read it when reporting; each request sets
        // its own listener there while it reports.

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                BigDecimal suggestedAmount = parameters.getSuggestedAmount();

                Thread.sleep(configuration.getDelayLong());

                synchronized (MockTippingComponent.this) {
                    tipListener = listener;

                    if (aborted) {
                        // An aborted component answers with no tip, which the request listener
                        // receives as aborted().
                        notifyNoTip();
                        return null;
                    }

                    MockConfiguration.TippingAccessoryComponentBehavior behaviour = configuration.getTippingAccessoryComponentBehavior();
                    switch (behaviour) {
                        case ENTERED:
                            // Falls back to one when no suggestion was given: a suggestion of 2.50
                            // is reported as 2.50, and a missing suggestion is reported as 1.
                            BigDecimal tipAmount = suggestedAmount != null ? suggestedAmount : BigDecimal.ONE;
                            notifyTipEntered(tipAmount);
                            break;
                        case NO_TIP:
                            notifyNoTip();
                            break;
                        case ERROR:
                            notifyFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Something went wrong."));
                            break;
                    }
                }

                return null;
            }
        });
    }

    public void addListener(AskForTipListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AskForTipListener listener) {
        listeners.remove(listener);
    }

    private void notifyTipEntered(BigDecimal tipAmount) {
        for (AskForTipListener listener : listeners) {
            listener.success(true, tipAmount);
        }

        // Skipped when the request came through the three-argument askForTip, which passes null.
        if (tipListener != null) {
            tipListener.success(tipAmount);
        }
    }

    /**
     * Registered listeners get success with false and a null amount, while the request listener
     * gets aborted(), so to the request listener no tip and abort look the same.
     */
    private void notifyNoTip() {
        for (AskForTipListener listener : listeners) {
            listener.success(false, null);
        }

        if (tipListener != null) {
            tipListener.aborted();
        }
    }

    private void notifyFailure(MposError error) {
        for (AskForTipListener listener : listeners) {
            listener.failure(error);
        }

        if (tipListener != null) {
            tipListener.failure(error);
        }
    }

    @Override
    public void abort() {
        aborted = true;
    }
}
