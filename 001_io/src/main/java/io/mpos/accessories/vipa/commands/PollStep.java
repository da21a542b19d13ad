/*
 * Sends an InitCommand and treats any reply matched as an empty-tag message as success. Error
 * replies are split: status 9F50 tells the ActionListener to skip the step, and every other status
 * is a failure whose message carries SW1 and SW2 in hex.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.ActionListener;
import io.mpos.accessories.vipa.commands2.InitCommand;
import io.mpos.accessories.vipa.responses.EmptyTagSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

import java.util.Collection;
import java.util.Collections;

public final class PollStep implements VipaHandler {
    private ActionListener listener;
    private VipaCommandSender channel;

    public PollStep(VipaCommandSender channel, ActionListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public final Collection getInitialMessages() {
        return Collections.singleton(new EmptyTagSpec());
    }

    @Override
    public final void start() {
        InitCommand command = new InitCommand();
        this.channel.send(command);
    }

    @Override
    public final void onMessage(VipaResponse response, TlvSpec spec) {
        // Neither the reply's content nor the spec is checked, since EmptyTagSpec is the only spec
        // registered.
        this.listener.onSuccess(this);
    }

    @Override
    public final void onError(VipaResponse response) {
        // status word 9F50 is reported as skipped rather than failed
        if (response.getSw1() == -97 && response.getSw2() == 80) {
            this.listener.onSkip(this);
        } else {
            this.listener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(response.getSw1()) + ByteHelper.toHexString(response.getSw2())));
        }

    }
}
