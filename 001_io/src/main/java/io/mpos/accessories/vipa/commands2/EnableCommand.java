/*
 * Builds a header-only APDU with class 0xD2, instruction 0x01 and P1 0x01; P2 is 0x01 when enabled
 * and 0x00 otherwise.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.iso7816.ApduCommand;

public final class EnableCommand implements VipaCommand {

    @Override
    public final ApduCommand toApdu() {
        return new ApduCommand(CLA, INS, P1, this.enabled ? (byte) 0x01 : (byte) 0x00);
    }

    private static final byte CLA = (byte) 0xD2;
    private static final byte INS = (byte) 0x01;
    private static final byte P1 = (byte) 0x01;

    /**
     * No constructor or setter changes this field, so every instance sends P2 0x01 and all
     * instances are equal.
     */
    private boolean enabled = true;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EnableCommand that = (EnableCommand) o;
        return this.enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        return this.enabled ? 1 : 0;
    }
}
