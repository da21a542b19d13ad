/*
 * Reads identity details from a VIPA terminal and reports them to a completion listener. start
 * sends a mode command with the flag set. Only terminal-info responses produce a result: onMessage
 * pulls the serial number, two OS versions and the terminal name out of nested TLV templates and
 * passes them to onSuccess as one DefaultAccessoryDetails. An error response becomes an accessory
 * error that carries the two status bytes in hex.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.CompletionListener;
import io.mpos.accessories.vipa.commands2.ModeCommand;
import io.mpos.accessories.vipa.responses.TerminalInfoSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.tags.VipaOsVersion;
import io.mpos.accessories.vipa.tags.VipaTerminalName;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.emv.TagInterfaceDeviceSerialNumber;
import io.mpos.specs.helper.ByteHelper;

import java.util.Collection;
import java.util.Collections;

public final class VipaAccessoryDetailsHandler implements VipaHandler {

    private VipaCommandSender accessoryConnection;
    private CompletionListener callback;

    public VipaAccessoryDetailsHandler(VipaCommandSender accessoryConnection, CompletionListener callback) {
        this.accessoryConnection = accessoryConnection;
        this.callback = callback;
    }

    /**
     * The single spec returned here is the only one onMessage acts on, so it is the one response
     * this handler waits for.
     */
    @Override
    public Collection getInitialMessages() {
        return Collections.singleton(new TerminalInfoSpec());
    }

    @Override
    public void start() {
        this.accessoryConnection.sendWithFlag(new ModeCommand(false), true);
    }

    @Override
    public void onMessage(VipaResponse message, TlvSpec tlvSpec) {
        // A response of any other spec is dropped without calling the listener, so the listener
        // then waits for a later terminal-info response or an error.
        if (tlvSpec instanceof TerminalInfoSpec) {
            // The serial number, the first OS version and the terminal name are all read from the
            // 0xee constructed template of the same response.
            String serialNumber = TagInterfaceDeviceSerialNumber.wrap(VipaAccessoryHandlerChain.findPrimitiveTlv(TagInterfaceDeviceSerialNumber.TAG_BYTES, VipaAccessoryHandlerChain.findConstructedTlvByTag(0xee, message.getTlv()))).getValueAsString();
            String osVersionVP3300 = VipaOsVersion.fromTlv(VipaAccessoryHandlerChain.findPrimitiveTlv(VipaOsVersion.tag, VipaAccessoryHandlerChain.findConstructedTlvByTag(0xee, message.getTlv()))).getValueAsString();
            // Only this second OS version comes from the 0xef template; it uses the same tag as
            // the first, so the template alone tells the two apart.
            String osVersionVP3350 = VipaOsVersion.fromTlv(VipaAccessoryHandlerChain.findPrimitiveTlv(VipaOsVersion.tag, VipaAccessoryHandlerChain.findConstructedTlvByTag(0xef, message.getTlv()))).getValueAsString();
            String terminalName = VipaTerminalName.fromTlv(VipaAccessoryHandlerChain.findPrimitiveTlv(VipaTerminalName.tag, VipaAccessoryHandlerChain.findConstructedTlvByTag(0xee, message.getTlv()))).getValueAsString();

            this.callback.onSuccess(
                    this, new DefaultAccessoryDetails(serialNumber, osVersionVP3300, osVersionVP3350, terminalName)
            );
        }
    }

    @Override
    public void onError(VipaResponse errorMessage) {
        // The message ends with SW1 and SW2 in hex, joined with no separator, so a maintainer can
        // read both status bytes from one string.
        this.callback.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(errorMessage.getSw1())+ByteHelper.toHexString(errorMessage.getSw2())));
    }

}
