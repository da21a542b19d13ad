/*
 * Simulates keypad interaction. askForNumber and askForConfirmation each wait the configured long
 * delay on a background thread. They then answer with the configured behaviour, unless abort has
 * been called on this instance, in which case they report aborted. displayText and
 * displayIdleScreen wait the short delay and always succeed. The abort flag is the only state the
 * methods share.
 */
package io.mpos.mock.accessories.components;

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
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;

import java.util.EnumSet;
import java.util.concurrent.Callable;

public class MockInteractionComponent implements InteractionComponent {

    private MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
    /**
     * Set by abort and never cleared, so once it is set every later question on this instance is
     * answered with aborted. A new instance from the accessory's component lookup starts with it
     * clear.
     */
    private boolean aborted;

    @Override
    public void askForNumber(final AskForNumberInteractionParameters parameters, final AskForNumberListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());

                // Checked only after the delay. abort does not cut the wait short; it changes the
                // answer given when the wait ends.
                if (aborted) {
                    listener.aborted();
                    return null;
                }

                MockConfiguration.AskForNumberInteractionComponentBehavior behavior = configuration.getAskForNumberInteractionComponentBehavior();
                switch (behavior) {
                    case SUCCESS:
                        // A fixed answer; the parameters are not consulted.
                        listener.success("1234");
                        break;
                    case ABORT:
                        listener.aborted();
                        break;
                    case IS_BUSY:
                        listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock InteractionComponentBehavior.IS_BUSY"));
                        break;
                }

                return null;
            }
        });
    }

    @Override
    public void askForConfirmation(final AskForConfirmationInteractionParameters parameters, final AskForConfirmationListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayLong());

                // Same abort check as askForNumber.
                if (aborted) {
                    listener.aborted();
                    return null;
                }

                MockConfiguration.AskForConfirmationInteractionComponentBehavior behavior = configuration.getAskForConfirmationInteractionComponentBehavior();
                switch (behavior) {
                    case OK_PRESSED:
                        // Each simulated key is checked against the keys this request allows.
                        notifyConfirmation(parameters.getConfirmationKeys(), ConfirmationKey.OK, listener);
                        break;
                    case CANCEL_PRESSED:
                        notifyConfirmation(parameters.getConfirmationKeys(), ConfirmationKey.CANCEL, listener);
                        break;
                    case BACK_PRESSED:
                        notifyConfirmation(parameters.getConfirmationKeys(), ConfirmationKey.BACK, listener);
                        break;
                    case NUMERIC_PRESSED:
                        notifyConfirmation(parameters.getConfirmationKeys(), ConfirmationKey.NUMERIC, listener);
                        break;
                    case IS_BUSY:
                        listener.failure(new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Mock InteractionComponentBehavior.IS_BUSY"));
                        break;
                }

                return null;
            }
        });
    }

    @Override
    public void displayText(final String[] text, final GenericInteractionComponentListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // The text is not used and the abort flag is not checked: after the short delay
                // the listener always gets success.
                Thread.sleep(configuration.getDelayShort());

                listener.success();

                return null;
            }
        });
    }

    @Override
    public void displayIdleScreen(final GenericInteractionComponentListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // Same as displayText: success after the short delay, even after abort.
                Thread.sleep(configuration.getDelayShort());

                listener.success();

                return null;
            }
        });
    }

    /**
     * Reports success only when the simulated key is among the allowed keys; otherwise the
     * listener is never called. Example: behaviour CANCEL_PRESSED with allowed keys {OK} gives no
     * callback at all.
     */
    private void notifyConfirmation(EnumSet<ConfirmationKey> confirmationKeys, ConfirmationKey key, AskForConfirmationListener listener) {
        if (confirmationKeys.contains(key)) {
            listener.success(key);
        }
    }

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.INTERACTION;
    }

    @Override
    public boolean isBusy() {
        // Always false, even while a question is pending.
        return false;
    }

    @Override
    public void abort() {
        aborted = true;
    }
}
