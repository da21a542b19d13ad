/*
 * Builds a fixed header-only APDU with class 0xC0, instruction 0x01 and zero P1 and P2; it holds
 * no state.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.iso7816.ApduCommand;

public final class InitCommand implements VipaCommand {
    @Override
    public final ApduCommand toApdu() {
        return new ApduCommand(CLA, INS, P1, P2);
    }

    private static final byte CLA = (byte) 0xC0;
    private static final byte INS = (byte) 0x01;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x00;
}
