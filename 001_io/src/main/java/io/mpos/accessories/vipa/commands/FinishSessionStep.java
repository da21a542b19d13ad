/*
 * Ends a device session by sending a ModeCommand built with true. Success is reported right after
 * the send without waiting for a reply. No response specs are registered, so onMessage has nothing
 * to act on, but an error status still reaches the listener as an ACCESSORY_ERROR.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.commands2.ModeCommand;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

import java.util.Collection;
import java.util.Collections;

public final class FinishSessionStep implements VipaHandler {
    private VipaCommandSender channel;
    private StepListener listener;

    public FinishSessionStep(VipaCommandSender channel, StepListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public final Collection getInitialMessages() {
        return Collections.emptyList();
    }

    @Override
    public final void start() {
        ModeCommand command = new ModeCommand(true);
        // onSuccess fires in the same call as send, before this step can handle any reply from the
        // device.
        this.channel.send(command);
        this.listener.onSuccess(this);
    }

    @Override
    public final void onMessage(VipaResponse response, TlvSpec spec) {
    }

    @Override
    public final void onError(VipaResponse response) {
        this.listener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(response.getSw1()) + ByteHelper.toHexString(response.getSw2())));
    }
}
