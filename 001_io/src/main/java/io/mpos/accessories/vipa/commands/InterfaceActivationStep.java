/*
 * Activates every card interface on the device and waits until no card is present or the user
 * presses cancel. start sends an ActiveInterfaceCommand with all ActiveInterface values, and
 * replies are matched as card-status or PIN-entry messages. A card-status reply reporting no card
 * ends the step with success. A CANCEL key ends it with USER_CANCELED, and an error status ends it
 * with an ACCESSORY_ERROR.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.CancelStepListener;
import io.mpos.accessories.vipa.commands2.ActiveInterfaceCommand;
import io.mpos.accessories.vipa.responses.CardStatus;
import io.mpos.accessories.vipa.responses.CardStatusSpec;
import io.mpos.accessories.vipa.responses.PinEntrySpec;
import io.mpos.accessories.vipa.responses.PinKey;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public final class InterfaceActivationStep implements VipaHandler {
    private CancelStepListener listener;
    private VipaCommandSender channel;

    public InterfaceActivationStep(VipaCommandSender channel, CancelStepListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public final Collection getInitialMessages() {
        return Arrays.asList(new TlvSpec[]{new CardStatusSpec(), new PinEntrySpec()});
    }

    @Override
    public final void start() {
        // EnumSet.allOf enables each interface the enum defines, so adding a constant to
        // ActiveInterface changes what this command requests.
        ActiveInterfaceCommand command = new ActiveInterfaceCommand(EnumSet.allOf(AbstractCardProcessingModule.ActiveInterface.class));
        this.channel.send(command);
    }

    @Override
    public final void onMessage(VipaResponse response, TlvSpec spec) {
        CardStatus cardStatus;
        PinKey pinKey;
        if (spec instanceof CardStatusSpec) {
            cardStatus = CardStatusSpec.parseCardStatus(response.getTlv());
            // A status that reports a card present is ignored, so the step keeps waiting until a
            // later status reports none.
            if (!cardStatus.getPresent()) {
                this.listener.onSuccess(this);
            }

        } else if (spec instanceof PinEntrySpec && (pinKey = PinEntrySpec.parsePinKey(response.getTlv())) == PinKey.CANCEL) {
            this.listener.onCancel(this, AbstractCardProcessingModule.CancelReason.USER_CANCELED);
        }

    }

    @Override
    public final void onError(VipaResponse response) {
        this.listener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(response.getSw1()) + ByteHelper.toHexString(response.getSw2())));
    }
}
