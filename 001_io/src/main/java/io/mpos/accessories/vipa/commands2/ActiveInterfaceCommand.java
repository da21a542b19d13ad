/*
 * Turns a set of enabled card interfaces into the P1 byte of a header-only APDU with class 0xD0,
 * instruction 0x60 and P2 0x01.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.ActiveInterface;
import io.mpos.specs.iso7816.ApduCommand;

import java.util.EnumSet;

public final class ActiveInterfaceCommand implements VipaCommand {
    /**
     * The set is kept by reference, so changes made to it before toApdu change the P1 that is
     * sent.
     */
    public ActiveInterfaceCommand(EnumSet<ActiveInterface> activeInterfaces) {
        this.interfaces = activeInterfaces;
    }

    @Override
    public final ApduCommand toApdu() {
        // P1 selects which card interfaces are enabled
        byte data = 0x1C;
        // Both ICC and MAGSTRIPE give 0x1D, only ICC gives 0x5D, only MAGSTRIPE gives 0x9D, and a
        // set with neither keeps 0x1C. The combined case must be tested first, since either single
        // check would also match it.
        if (interfaces.contains(ActiveInterface.ICC) && interfaces.contains(ActiveInterface.MAGSTRIPE)) {
            data = 0x1D;
        } else if (interfaces.contains(ActiveInterface.ICC)) {
            data = 0x5D;
        } else if (interfaces.contains(ActiveInterface.MAGSTRIPE)) {
            data = (byte) 0x9D;
        }

        return new ApduCommand(CLA, INS, data, P2);
    }

    private static final byte CLA = (byte) 0xD0;
    private static final byte INS = (byte) 0x60;
    private static final byte P2 = (byte) 0x01;

    private EnumSet<ActiveInterface> interfaces;
}
