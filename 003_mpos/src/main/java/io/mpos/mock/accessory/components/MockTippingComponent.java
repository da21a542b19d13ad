package io.mpos.mock.accessory.components;

import bolts.Task;

import io.mpos.app.mock.DefaultMockConfiguration;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.input.AskForTipListener;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tipping component whose answer, after a long delay, is set by the configured tipping behaviour
 * and delivered only through listeners.
 */
public class MockTippingComponent implements TippingAccessoryComponent {

    private List<AskForTipListener> listeners = new LinkedList<>();

    private MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.TIPPING;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void askForTip(final BigDecimal amount, final Currency currency, final BigDecimal defaultTip) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // Runs on a background thread; an interrupt here ends the task with no callback.
                Thread.sleep(configuration.getDelayLong());

                MockConfiguration.TippingAccessoryComponentBehaviour behaviour = configuration.getTippingAccessoryComponentBehaviour();

                switch (behaviour) {
                    case ERROR:
                        for (AskForTipListener listener : listeners) {
                            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Something went wrong."));
                        }
                        break;
                    case NO_TIP:
                        for (AskForTipListener listener : listeners) {
                            // The tip is null when no tip was given.
                            listener.success(false, null);
                        }
                        break;
                    case ENTERED:
                        // A null default tip becomes 1, so with no default every listener receives
                        // a tip of 1.
                        BigDecimal tip = defaultTip != null ? defaultTip : BigDecimal.ONE;
                        for (AskForTipListener listener : listeners) {
                            listener.success(true, tip);
                        }
                        break;
                    // Other behaviours notify no listener.
                    default:
                        break;
                }
                return null;
            }
        });
    }

    @Override
    public void addListener(AskForTipListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(AskForTipListener listener) {
        listeners.remove(listener);
    }

}
