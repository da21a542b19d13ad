/*
 * Simulates a tip-entry prompt. askForTip clears the abort flag and starts a background task. The
 * task sleeps the configured long delay, then reports to the listener it was given: aborted, a tip
 * amount, the transaction total plus the tip, or an error. The choice depends on the abort flag
 * and on the tipping behavior in the shared mock configuration. abort only sets a volatile flag,
 * which the task reads after its delay. isBusy always returns false.
 */
package io.mpos.mock.accessories.payment.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

public final class MockTippingAccessoryComponent implements TippingAccessoryComponent {
    MockConfiguration configuration;
    AskForTipListener2 listener;
    /**
     * volatile so the background thread sees a value set by abort() on another thread once its
     * sleep ends.
     */
    volatile boolean abortRequested;

    public MockTippingAccessoryComponent() {
        this.listener = null;
        this.configuration = DefaultMockConfiguration.getInstance();
        this.abortRequested = false;
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.TIPPING;
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final void askForTip(final AskForTipParameters parameters, final AskForTipListener2 listener) {
        // Only the most recent listener is kept in the field. Each request reports to the listener
        // it was started with when its delay ends.
        this.listener = listener;
        this.abortRequested = false;
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                // Stays null unless the ENTERED branch assigns it.
                BigDecimal amount = null;
                BigDecimal suggestedAmount = parameters.getSuggestedAmount();

                Thread.sleep(configuration.getDelayLong());

                // The abort flag is checked once, after the delay, so an abort requested at any
                // point during the wait is reported as aborted. Each new request clears the
                // flag.
                if(abortRequested) {
                    if(listener != null) {
                        listener.aborted();
                    }
                } else {
                    MockConfiguration.TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior = configuration.getTippingAccessoryComponentBehavior();
                    switch (tippingAccessoryComponentBehavior) {
                        case ENTERED:
                            // With no suggested amount the tip defaults to 1. For example, a
                            // suggestion of 2.50 yields a tip of 2.50, and no suggestion yields 1.
                            amount = (suggestedAmount != null ? suggestedAmount : BigDecimal.ONE);
                            // In total-amount mode the reported value is the transaction amount
                            // plus the tip. For example, a transaction of 10.00 with no suggestion
                            // reports 11.00.
                            if(parameters.isAskForTotalAmount()) {
                                if(listener != null) {
                                    listener.success(parameters.getTransactionAmount().add(amount));
                                }
                            } else {
                                if(listener != null) {
                                    listener.success(amount);
                                }
                            }
                            break;
                        // A declined tip is reported through aborted(), the same callback as a
                        // user abort.
                        case NO_TIP:
                            if (listener != null) {
                                listener.aborted();
                            }
                            break;
                        // The failure always carries ACCESSORY_ERROR with the same fixed message.
                        case ERROR:
                            if (listener != null) {
                                listener.failure(
                                        new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Something went wrong.")
                                );
                            }
                            break;
                    }
                }
                return null;
            }
        });
    }

    @Override
    public final void abort() {
        // The sleep is not interrupted; the pending request reports aborted only after its full
        // delay.
        this.abortRequested = true;
    }

}
