/*
 * Simulates the terminal's keypad and display. askForNumber and askForConfirmation wait the long
 * configured delay on a background task and then answer according to the configured behaviour.
 * displayText and displayIdleScreen wait the short delay and then report success. A single aborted
 * flag, set by abort, is checked by the two ask operations only after their delay, so an abort
 * during the wait turns the pending answer into aborted().
 */
package io.mpos.mock.accessories.payment.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.GenericInteractionComponentListener;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;

import java.util.concurrent.Callable;

public final class MockInteractionComponent implements InteractionComponent {
    MockConfiguration configuration = DefaultMockConfiguration.getInstance();

    /**
     * Once set it stays set for this instance, so every later ask also reports aborted. The
     * payment accessory hands out a new instance on each component lookup.
     */
    boolean aborted;

    @Override
    public final void askForNumber(AskForNumberInteractionParameters parameters, final AskForNumberListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                // The abort flag is checked after the sleep, not before, so an abort arriving
                // during the delay still takes effect.
                Thread.sleep(configuration.getDelayLong());

                if (aborted) {
                    listener.aborted();
                } else {
                    // Read at answer time. SUCCESS always returns "1234" whatever the parameters
                    // request.
                    MockConfiguration.AskForNumberInteractionComponentBehavior response = configuration.getAskForNumberInteractionComponentBehavior();

                    switch (response) {
                        case SUCCESS:
                            listener.success("1234");
                            break;
                        case ABORT:
                            listener.aborted();
                            break;
                        case IS_BUSY:
                            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock InteractionComponentBehavior.IS_BUSY"));
                            break;
                    }
                }

                return null;
            }
        });
    }

    @Override
    public final void askForConfirmation(final AskForConfirmationInteractionParameters parameters, final
    AskForConfirmationListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());

                if (aborted) {
                    listener.aborted();
                } else {
                    // Each key behaviour answers with its key only if the caller offered that key
                    // in getConfirmationKeys. For example, OK_PRESSED with offered keys {CANCEL}
                    // calls neither success nor failure.
                    MockConfiguration.AskForConfirmationInteractionComponentBehavior response =
                            configuration.getAskForConfirmationInteractionComponentBehavior();

                    switch (response) {
                        case OK_PRESSED:
                            if (parameters.getConfirmationKeys().contains(ConfirmationKey.OK)) {
                                listener.success(ConfirmationKey.OK);
                            }
                            break;
                        case CANCEL_PRESSED:
                            if (parameters.getConfirmationKeys().contains(ConfirmationKey.CANCEL)) {
                                listener.success(ConfirmationKey.CANCEL);
                            }
                            break;
                        case BACK_PRESSED:
                            if (parameters.getConfirmationKeys().contains(ConfirmationKey.BACK)) {
                                listener.success(ConfirmationKey.BACK);
                            }
                            break;
                        case NUMERIC_PRESSED:
                            if (parameters.getConfirmationKeys().contains(ConfirmationKey.NUMERIC)) {
                                listener.success(ConfirmationKey.NUMERIC);
                            }
                            break;
                        // The busy failure is reported whatever keys were offered.
                        case IS_BUSY:
                            listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock " +
                                    "InteractionComponentBehavior.IS_BUSY"));
                            break;
                    }
                }

                return null;
            }
        });
    }

    @Override
    public final void displayText(String[] text, final GenericInteractionComponentListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());
                listener.success();
                return null;
            }
        });
    }

    @Override
    public final void displayIdleScreen(final GenericInteractionComponentListener listener) {
        // Same as displayText: success after the short delay, regardless of the abort flag.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());
                listener.success();
                return null;
            }
        });
    }

    @Override
    public final void abort() {
        // Calls no listener directly; pending asks see the flag when their delay ends.
        aborted = true;
    }

    @Override
    public final boolean isBusy() {
        // Always false, even while an ask is pending.
        return false;
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.INTERACTION;
    }
}
