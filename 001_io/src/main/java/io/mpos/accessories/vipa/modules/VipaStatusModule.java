/*
 * Feeds card and PIN status from the terminal to status listeners through handlers placed on the
 * handler chain. Card status is a one-shot request: an ActiveInterfaceCommand covering all
 * interfaces runs once, and its handler removes itself before reporting. PIN updates instead
 * register a VipaCardStateHandler whose callback reports a digit change each time it runs. The
 * accessory, battery and key attach methods add no handlers.
 */
package io.mpos.accessories.vipa.modules;

import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.commands.VipaCardStateHandler;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.commands.VipaOnlineAuthorisationHandler;
import io.mpos.accessories.vipa.operations.callbacks.WaitingForPinCallback;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.commands2.ActiveInterfaceCommand;
import io.mpos.accessories.vipa.responses.CardStatusSpec;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

import java.util.EnumSet;

public class VipaStatusModule extends AbstractStatusModule {

    /**
     * Card and PIN status handlers are added to this chain; only the card status handler removes
     * itself.
     */
    VipaAccessoryHandlerChain handlerChain;
    /**
     * Passed to the card status handler so it can send its command.
     */
    private VipaCommandSender accessoryIo;

    public VipaStatusModule(PaymentAccessory mAccessory, VipaAccessoryHandlerChain chain, VipaCommandSender accessoryIo) {
        super(mAccessory);
        this.handlerChain = chain;
        this.accessoryIo = accessoryIo;
    }

    @Override
    public void attachToAccessoryStatusUpdates(AccessoryStatusUpdateListener listener) {
    }

    @Override
    public void attachToCardStatusUpdates(final AccessoryCardStatusUpdateListener listener) {

        // Covers every ActiveInterface value via EnumSet.allOf, reads the reply with
        // CardStatusSpec and passes false as the handler's flag.
        VipaOnlineAuthorisationHandler handler = new VipaOnlineAuthorisationHandler(new ActiveInterfaceCommand(EnumSet.allOf(AbstractCardProcessingModule.ActiveInterface.class)), new CardStatusSpec(), accessoryIo, false, new StepListener() {
            @Override
            public void onSuccess(VipaHandler vipaHandler) {
                handlerChain.removeHandler(vipaHandler);
                // Reports AccessoryCardEvent.UNKNOWN on every success, so the listener learns the
                // request finished but not which card event occurred.
                listener.success(mAccessory, AccessoryCardEvent.UNKNOWN);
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
    public void attachToBatteryStatusUpdates(AccessoryBatteryStatusUpdateListener listener) {

    }

    @Override
    public void attachToKeyPressedUpdates(AccessoryKeyUpdateListener listener) {

    }

    @Override
    public void attachToPinUpdates(final AccessoryPinUpdateListener listener) {
        // Each time the handler fires this callback, the listener gets DIGITS_CHANGED with a count
        // of 0, so no real digit count is passed on.
        VipaCardStateHandler handler = new VipaCardStateHandler(new WaitingForPinCallback() {
            @Override
            public void run() {
                listener.update(mAccessory, AccessoryPinEvent.DIGITS_CHANGED, 0);
            }
        });
        // This method never removes the handler, so it stays in the chain after attaching.
        handlerChain.addHandler(handler);
        // Success is reported as soon as the handler is registered, without waiting for any reply
        // from the terminal.
        listener.success(mAccessory);
    }

}
