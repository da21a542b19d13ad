/*
 * Sends a DisplayMessageCommand built from the given aids, with the send flag set to true, then
 * waits for a reply that matches one of two response specs. A reply matched as CurrencyTagSpec
 * ends the step with success through the StepListener. Any error status ends the step with an
 * ACCESSORY_ERROR that carries SW1 and SW2 in hex.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.commands2.DisplayMessageCommand;
import io.mpos.accessories.vipa.responses.CurrencyTagSpec;
import io.mpos.accessories.vipa.responses.EmptyTagSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

import java.util.Arrays;
import java.util.Collection;

public final class AidSelectStep implements VipaHandler {
    private String[] aids;
    private VipaCommandSender channel;
    private StepListener listener;

    public AidSelectStep(String[] aids, VipaCommandSender channel, StepListener listener) {
        this.channel = channel;
        this.listener = listener;
        this.aids = aids;
    }

    /**
     * Declares the two specs a reply may be matched against, but onMessage acts only on the
     * currency one.
     */
    @Override
    public final Collection getInitialMessages() {
        return Arrays.asList(new TlvSpec[]{new CurrencyTagSpec(), new EmptyTagSpec()});
    }

    @Override
    public final void start() {
        DisplayMessageCommand command = new DisplayMessageCommand(this.aids);
        this.channel.sendWithFlag(command, true);
    }

    @Override
    public final void onMessage(VipaResponse response, TlvSpec spec) {
        // A message matched as EmptyTagSpec falls through without calling the listener, so the
        // step stays open until a currency reply or an error arrives.
        if (!(spec instanceof EmptyTagSpec) && spec instanceof CurrencyTagSpec) {
            this.listener.onSuccess(this);
        }

    }

    @Override
    public final void onError(VipaResponse response) {
        this.listener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(response.getSw1()) + ByteHelper.toHexString(response.getSw2())));
    }
}
