/*
 * Asks the device for a file by name and reports the file's hash to the CompletionListener as a
 * hex string. start sends the name as an AsciiStringCommand. The reply, matched as a
 * MessageTagSpec, is searched for a constructed TLV with tag 111 and then, inside it, for the
 * primitive VipaFileHash tag. Errors also go to the listener, and status 9F13 is mapped to a
 * file-not-found message.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.CompletionListener;
import io.mpos.accessories.vipa.commands2.AsciiStringCommand;
import io.mpos.accessories.vipa.responses.MessageTagSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.tags.VipaFileHash;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

import java.util.Collection;
import java.util.Collections;

public final class FileReadStep implements VipaHandler {
    private String fileName;
    private VipaCommandSender channel;
    private CompletionListener listener;

    public FileReadStep(VipaCommandSender channel, String fileName, CompletionListener listener) {
        this.channel = channel;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    public final Collection getInitialMessages() {
        return Collections.singleton(new MessageTagSpec());
    }

    @Override
    public final void start() {
        AsciiStringCommand command = new AsciiStringCommand(this.fileName);
        this.channel.sendWithFlag(command, true);
    }

    @Override
    public final void onMessage(VipaResponse response, TlvSpec spec) {
        // The hash is nested, so the constructed template is located in the response TLV first and
        // only its contents are searched for the hash tag.
        ConstructedTlv tlv = VipaAccessoryHandlerChain.findConstructedTlvByTag(111, response.getTlv());
        VipaFileHash fileHash = VipaFileHash.fromTlv(VipaAccessoryHandlerChain.findPrimitiveTlv(VipaFileHash.tag, tlv));
        String hash = ByteHelper.toHexShortString(fileHash.getValue());
        this.listener.onSuccess(this, hash);
    }

    @Override
    public final void onError(VipaResponse response) {
        // SW1 -97 is the signed byte 0x9F and SW2 19 is 0x13; every other status keeps its raw hex
        // in the error message.
        if (response.getSw1() == -97 && response.getSw2() == 19) {
            this.listener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "File not found"));
        } else {
            this.listener.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(response.getSw1()) + ByteHelper.toHexString(response.getSw2())));
        }

    }
}
