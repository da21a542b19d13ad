/*
 * Uploads one AccessoryFile to the device in two exchanges. start sends a SelectApplicationCommand
 * that carries the overwrite flag, the file name and the payload length. When the device answers
 * with an empty-tag reply, the raw payload bytes follow, and a later message-tag reply reports
 * success to the StepListener. Error statuses are sorted by SW2 into accessory, internal or
 * update-required errors.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.commands2.SelectApplicationCommand;
import io.mpos.accessories.vipa.responses.EmptyTagSpec;
import io.mpos.accessories.vipa.responses.MessageTagSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.helper.ByteHelper;

import java.util.Arrays;
import java.util.Collection;

public final class FileUploadStep implements VipaHandler {
    private VipaCommandSender channel;
    private StepListener listener;
    private AccessoryFile file;
    private boolean overwrite;

    public FileUploadStep(VipaCommandSender channel, boolean overwrite, AccessoryFile file, StepListener listener) {
        this.channel = channel;
        this.overwrite = overwrite;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public final Collection getInitialMessages() {
        return Arrays.asList(new TlvSpec[]{new EmptyTagSpec(), new MessageTagSpec()});
    }

    @Override
    public final void start() {
        // Only the payload length is sent up front; the bytes themselves go out after the device's
        // empty-tag reply arrives in onMessage.
        SelectApplicationCommand command = new SelectApplicationCommand(this.overwrite, this.file.getFilename(), this.file.getPayload().length);
        this.channel.send(command);
    }

    @Override
    public final void onMessage(VipaResponse response, TlvSpec spec) {
        // The empty-tag reply is the cue to send the payload; it does not end the step, which
        // keeps waiting for the message-tag reply.
        if (spec instanceof EmptyTagSpec) {
            this.channel.sendBytes(this.file.getPayload());
        } else if (spec instanceof MessageTagSpec) {
            this.listener.onSuccess(this);
        }

    }

    @Override
    public final void onError(VipaResponse response) {
        StepListener stepListener = this.listener;
        byte sw1 = response.getSw1();
        byte sw2 = response.getSw2();
        byte status = sw1;
        DefaultMposError error;
        // SW1 must be 0x9F; SW2 selects the error type
        switch(status) {
            case -97:
                // Cases are decimal. For example, SW2 25 (0x19) gives ACCESSORY_REQUIRES_UPDATE,
                // SW2 14 (0x0E) gives ACCESSORY_ERROR, and any unlisted value, including 15, 16,
                // 20 and 24, gives INTERNAL_INCONSISTENCY. Where the default label sits does not
                // change which case matches.
                switch(sw2) {
                    case 14:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                        error = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(status) + ByteHelper.toHexString(sw2));
                        break;
                    case 15:
                    case 16:
                    case 20:
                    case 24:
                    default:
                        error = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Vipa message SW: " + ByteHelper.toHexString(status) + ByteHelper.toHexString(sw2));
                        break;
                    case 25:
                        error = new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE, "Vipa message SW: " + ByteHelper.toHexString(status) + ByteHelper.toHexString(sw2));
                }
                break;
            default:
                // An SW1 other than 9F throws instead of reaching the listener, so the caller of
                // onError receives the exception.
                throw new IllegalArgumentException("An error message should have SW1 9F but had " + ByteHelper.toHexString(status));
        }

        stepListener.onFailure(this, error);
    }
}
