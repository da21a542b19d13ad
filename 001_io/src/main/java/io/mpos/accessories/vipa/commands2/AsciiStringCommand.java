/*
 * Converts a text string to ASCII bytes with EnDecodeHelper at each toApdu call and sends them as
 * the data of an APDU with class 0x00, instruction 0xC0 and P2 0x80.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;

public final class AsciiStringCommand implements VipaCommand {

    public AsciiStringCommand(String text) {
        this.text = text;
    }

    @Override
    public final ApduCommand toApdu() {
        byte[] data = EnDecodeHelper.toAscii(text);
        return new ApduCommand(CLA, INS, P1, P2, data);
    }

    private static final byte CLA = (byte) 0x00;
    private static final byte INS = (byte) 0xC0;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x80;

    private String text;

}
