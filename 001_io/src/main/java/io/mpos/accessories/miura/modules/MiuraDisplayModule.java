/*
 * Drives the Miura accessory's display by queuing DisplayTextHandler instances on its chain,
 * either for lines given by the caller or for the accessory's idle-screen text. Each callback
 * removes its finished handler from the chain and then reports the outcome to the listener. The
 * idle screen can also be shown after a 5000 ms delay on a daemon Timer. Scheduling a new delay
 * first cancels any pending one, so at most one delayed task is outstanding. PIN update requests
 * are accepted and ignored.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.handlers.DisplayTextHandler;
import io.mpos.accessories.miura.handlers.callbacks.ChainOperationCallback;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.GenericNotificationDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controls the display on the accessory, starting actions of the handlers. Displaying a message and showing the idle screen.
 *
 */
public class MiuraDisplayModule extends GenericNotificationDisplayModule {

    /**
     * Holds the pending delayed task, or null when none is scheduled or after it has been
     * cancelled.
     */
    private TimerTask idleScreenTimerTask;
    /**
     * A daemon timer does not keep the JVM running. This one timer is shared by every delayed
     * idle-screen task of this module.
     */
    private Timer idleScreenTimer = new Timer(true);

    public MiuraDisplayModule(PaymentAccessory accessory) {
        super(accessory);
        setLineWidth(21);
    }

    /**
     * displays a text message
     * @param message text to be shown
     * @param listener listener to be called when either message has been displayed or error is being encountered during displaying
     */
    @Override
    public void displayText(String[] message, GenericOperationSuccessFailureListener listener) {
        // The callback keeps the message array and passes it back to the listener on success.
        DisplayTextHandler displayTextHandler = new DisplayTextHandler((MiuraPaymentAccessory)mAccessory, message, new DisplayTextCallback(this, listener, message));
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(displayTextHandler);
    }

    /**
     * does nothing on this accessory
     * @param pinInformation
     * @param message
     */
    @Override
    public void displayPinUpdate(PinInformation pinInformation, String[] message, DisplayPinUpdateListener listener) {
        // intentionally empty
    }

    @Override
    public void displayIdleScreen(DisplayIdleScreenListener listener) {
        // The idle text comes from the accessory and is shown through the same handler type as
        // displayText, but results go to IdleScreenCallback.
        String[] slogan = mAccessory.getIdleScreenText();
        DisplayTextHandler displayTextHandler = new DisplayTextHandler((MiuraPaymentAccessory)mAccessory, slogan, new IdleScreenCallback(this, listener));
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(displayTextHandler);
    }

    /**
     * schedule the idle screen to be shown after a delay
     */
    @Override
    public void displayIdleScreenAfterTimeout() {
        // Cancelling first makes repeated calls restart the delay instead of stacking tasks. For
        // example, calls at 0 s and 3 s show the idle screen once, at 8 s.
        this.cancelDisplayIdleScreenAfterTimeout();
        idleScreenTimerTask = new IdleScreenTimerTask(this, (byte) 0);
        idleScreenTimer.schedule(idleScreenTimerTask, 5000L);
    }

    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {
        // Cancelling stops the task only if it has not run yet. Clearing the field makes a second
        // cancel call do nothing.
        if (idleScreenTimerTask != null) {
            idleScreenTimerTask.cancel();
            idleScreenTimerTask = null;
        }
    }

    static final class DisplayTextCallback implements ChainOperationCallback {
        private GenericOperationSuccessFailureListener displayListener;
        private String[] displayText;
        private io.mpos.accessories.miura.modules.MiuraDisplayModule module;

        DisplayTextCallback(io.mpos.accessories.miura.modules.MiuraDisplayModule module, final GenericOperationSuccessFailureListener listener, String[] text) {
            this.module = module;
            this.displayListener = listener;
            this.displayText = text;
        }

        @Override
        public final void onSucceeded(ChainHandler handler) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            // displayListener is called without a null check, so displayText needs a non-null
            // listener.
            displayListener.onOperationSuccess(module.mAccessory, displayText);
        }

        @Override
        public final void onFailed(ChainHandler handler, MposError error) {
			((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
			displayListener.onOperationFailure(module.mAccessory, error);
		}

    }

    static final class IdleScreenCallback implements ChainOperationCallback {
        private DisplayIdleScreenListener idleScreenListener;
        private io.mpos.accessories.miura.modules.MiuraDisplayModule module;

        IdleScreenCallback(io.mpos.accessories.miura.modules.MiuraDisplayModule module, DisplayIdleScreenListener listener) {
            this.module = module;
            this.idleScreenListener = listener;
        }

        @Override
        public final void onSucceeded(ChainHandler handler) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            // Unlike the display-text callback, a null idle-screen listener is allowed; the
            // handler is removed either way.
            if (idleScreenListener != null) {
                idleScreenListener.success(module.mAccessory);
            }
        }

        @Override
        public final void onFailed(ChainHandler handler, MposError error) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (idleScreenListener != null) {
                idleScreenListener.failure(module.mAccessory, error);
            }
        }

    }
}
