/*
 * Drives the terminal's display by wrapping each request in a handler, adding it to the handler
 * chain and letting the handler's StepListener report back. Every handler removes itself from the
 * chain before the caller's listener hears of success or failure, so the chain holds only display
 * operations still in progress. Text goes through an AidSelectStep when the accessory reports
 * styled screens, and through a DisplayTextCommand otherwise. The idle screen uses an
 * EnableCommand. A single-thread scheduler and one stored future hold the idle-screen timer, which
 * is replaced on each new request and cleared on cancel.
 */
package io.mpos.accessories.vipa.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.VipaPaymentAccessory;
import io.mpos.accessories.vipa.commands.AidSelectStep;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.commands.VipaOnlineAuthorisationHandler;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.commands2.DisplayTextCommand;
import io.mpos.accessories.vipa.commands2.EnableCommand;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VipaDisplayModule extends AbstractDisplayModule {


    /**
     * Chain passed in by the caller; each request adds one handler here, and that handler's
     * callback removes it again.
     */
    VipaAccessoryHandlerChain handlerChain;

    /**
     * Given to every handler this module builds, which send their commands through it.
     */
    private VipaCommandSender accessoryIo;
    /**
     * One worker thread, so scheduled timer tasks run one after another, never in parallel.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending idle-screen timer, or null when none has been scheduled or after a cancel.
     */
    private ScheduledFuture idleScreenFuture;

    public VipaDisplayModule(PaymentAccessory paymentAccessory, VipaAccessoryHandlerChain chain, VipaCommandSender accessoryIo) {
        super(paymentAccessory);
        this.handlerChain = chain;
        this.accessoryIo = accessoryIo;
        setLineWidth(-1);
    }

    @Override
    public void displayText(final String[] line, final GenericOperationSuccessFailureListener listener) {
        // Casts mAccessory to VipaPaymentAccessory, so the accessory given to the constructor must
        // be one or this throws ClassCastException. The feature set chooses between the
        // AidSelectStep path and the plain DisplayTextCommand path.
        if (((VipaPaymentAccessory)mAccessory).getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.STYLED_SCREENS)) {
            // debug message is built but not emitted
            new StringBuilder("displayText() ").append(Arrays.toString(line));
            // The step gets the raw lines. On either outcome it is dropped from the chain first,
            // and on success the listener gets back the same line array it was given.
            AidSelectStep aidSelectStep = new AidSelectStep(line, accessoryIo, new StepListener() {
                @Override
                public void onSuccess(VipaHandler vipaHandler) {
                    handlerChain.removeHandler(vipaHandler);
                    listener.onOperationSuccess(mAccessory, line);
                }

                @Override
                public void onFailure(VipaHandler vipaHandler, MposError error) {
                    handlerChain.removeHandler(vipaHandler);
                    listener.onOperationFailure(mAccessory, error);
                }
            });
            // Adding to the chain is the only work done here; the result arrives later through the
            // StepListener, so listener is not touched until then.
            handlerChain.addHandler(aidSelectStep);

        } else {
            // debug message is built but not emitted
            new StringBuilder("displayText() ").append(Arrays.toString(line));
            // Same self-removing pattern as the styled path, but the lines are wrapped in a
            // DisplayTextCommand and the handler gets the extra true flag.
            VipaOnlineAuthorisationHandler handler = new VipaOnlineAuthorisationHandler(new DisplayTextCommand(line), accessoryIo, true, new StepListener() {
                @Override
                public void onSuccess(VipaHandler vipaHandler) {
                    handlerChain.removeHandler(vipaHandler);
                    listener.onOperationSuccess(mAccessory, line);
                }

                @Override
                public void onFailure(VipaHandler vipaHandler, MposError error) {
                    handlerChain.removeHandler(vipaHandler);
                    listener.onOperationFailure(mAccessory, error);
                }
            });
            handlerChain.addHandler(handler);
        }
    }

    @Override
    public void displayIdleScreen(final DisplayIdleScreenListener listener) {
        // Sends an EnableCommand through a handler built without the boolean flag; the listener's
        // success or failure call comes after the handler's removal from the chain.
        VipaOnlineAuthorisationHandler handler = new VipaOnlineAuthorisationHandler(new EnableCommand(), accessoryIo, new StepListener() {
            @Override
            public void onSuccess(VipaHandler vipaHandler) {
                handlerChain.removeHandler(vipaHandler);
                listener.success(mAccessory);
            }

            @Override
            public void onFailure(VipaHandler vipaHandler, MposError error) {
                handlerChain.removeHandler(vipaHandler);
                listener.failure(mAccessory, error);
            }
        });
        handlerChain.addHandler(handler);
    }

    @Override
    public void displayPinUpdate(PinInformation pinInformation, String[] messageToBeDisplayed, DisplayPinUpdateListener listener) {
        // Always throws, so callers must not rely on PIN display updates with this accessory.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "displayPinUpdate() not available");
    }

    @Override
    public void displayIdleScreenAfterTimeout() {
        // Cancelling first keeps at most one timer pending: calling this twice within 3000 ms
        // leaves only the second timer.
        cancelDisplayIdleScreenAfterTimeout();
        idleScreenFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {

            }
        }, 3000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {
        if (idleScreenFuture != null) {
            // Passing true lets a task that is already running be interrupted; resetting the field
            // makes a second cancel a no-op.
            idleScreenFuture.cancel(true);
            idleScreenFuture = null;
        }
    }
}
