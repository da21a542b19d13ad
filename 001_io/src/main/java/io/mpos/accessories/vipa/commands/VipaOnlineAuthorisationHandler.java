/*
 * Sends one prepared VIPA command and reports the first routed response to a StepListener as
 * success. The spec to wait for is given directly or defaults to EmptyTagSpec in the shorter
 * constructors. useAlternate chooses between sendWithFlag with the flag set and a plain send.
 * Every response reaching onMessage counts as success whatever it holds, and an error status
 * becomes an accessory error.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.commands2.VipaCommand;
import io.mpos.accessories.vipa.responses.EmptyTagSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

import java.util.Collection;
import java.util.Collections;

public final class VipaOnlineAuthorisationHandler implements VipaHandler {

    private VipaCommand command;
    private TlvSpec message;
    private VipaCommandSender accessoryConnection;
    private StepListener callback;
    private boolean useAlternate;

    /**
     * Both shorter constructors wait for an EmptyTagSpec response; this one passes useAlternate
     * through, while the next one fixes it to false.
     */
    public VipaOnlineAuthorisationHandler(VipaCommand command, VipaCommandSender accessoryConnection, boolean useAlternate, StepListener callback) {
        this(command, new EmptyTagSpec(), accessoryConnection, useAlternate, callback);
    }

    public VipaOnlineAuthorisationHandler(VipaCommand command, VipaCommandSender accessoryConnection, StepListener callback) {
        this(command, new EmptyTagSpec(), accessoryConnection, false, callback);
    }

    public VipaOnlineAuthorisationHandler(VipaCommand command, TlvSpec spec, VipaCommandSender accessoryConnection, boolean useAlternate, StepListener callback) {
        this.command = command;
        this.message = spec;
        this.accessoryConnection = accessoryConnection;
        this.useAlternate = useAlternate;
        this.callback = callback;
    }

    @Override
    public Collection getInitialMessages() {
        // The handler waits for exactly one spec, the one fixed at construction.
        return Collections.singleton(message);
    }

    @Override
    public void start() {
        // The else-if tests the negation, so exactly one send happens on each start.
        if (useAlternate) {
            this.accessoryConnection.sendWithFlag(command, true);
        } else if (!useAlternate) {
            this.accessoryConnection.send(command);
        }
    }

    @Override
    public void onMessage(VipaResponse vipaResponse, TlvSpec tlvSpec) {
        // The response payload and spec are not inspected; arrival alone completes the step.
        this.callback.onSuccess(this);
    }

    @Override
    public void onError(VipaResponse errorMessage) {
        // The text ends with SW1 and SW2 in hex, joined with no separator.
        this.callback.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(errorMessage.getSw1())+ByteHelper.toHexString(errorMessage.getSw2())));
    }
}
