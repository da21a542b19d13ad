/*
 * Builds the fixed four-byte APDU header with class and instruction 0xC0 and zero P1 and P2, with
 * no data field.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.iso7816.ApduCommand;

public final class AbortCommand implements VipaCommand {
    @Override
    public final ApduCommand toApdu() {
        return new ApduCommand(CLA, INS, P1, P2);
    }

    private static final byte CLA = (byte) 0xC0;
    private static final byte INS = (byte) 0xC0;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x00;

    /**
     * The command has no fields, so every instance equals any other and all share the class hash
     * code.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof AbortCommand);
    }

    @Override
    public int hashCode() {
        return AbortCommand.class.hashCode();
    }
}
