/*
 * Sends a decision TLV set to true inside a template, followed by one caller-supplied TLV when one
 * was given. The data goes in an APDU with class 0xC0 and instruction 0xA1. Instances come only
 * from the two factories, because the constructor is private.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaDecision;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

public final class DecisionCommand implements VipaCommand {

    public static DecisionCommand create() {
        return new DecisionCommand();
    }

    public static DecisionCommand withPayload(TlvObject payload) {
        DecisionCommand result = new DecisionCommand();
        result.payload = payload;
        return result;
    }

    @Override
    public final ApduCommand toApdu() {
        TagMpiVipaTemplateCommand commandTlv = new TagMpiVipaTemplateCommand();
        commandTlv.addItem(new TagMpiVipaDecision(true));
        // For commands made by create(), payload is still null when it is passed here.
        commandTlv.addItem(this.payload);
        return new ApduCommand(CLA, INS, P1, P2, commandTlv.serialize());
    }

    private static final byte CLA = (byte) 0xC0;
    private static final byte INS = (byte) 0xA1;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x00;

    private TlvObject payload;

    private DecisionCommand() {
    }
}
