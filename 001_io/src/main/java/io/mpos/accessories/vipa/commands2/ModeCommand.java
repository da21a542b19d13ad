/*
 * Chooses between two fixed parameter pairs for a header-only APDU with class 0xD0 and instruction
 * 0x00.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.iso7816.ApduCommand;

public final class ModeCommand implements VipaCommand {

     public ModeCommand(boolean testMode) {
          this.testMode = testMode;
     }

     @Override
     public final ApduCommand toApdu() {
          // P1 and P2 both follow the one flag: test mode gives P1 0x01 and P2 0x02, live mode
          // gives P1 0x00 and P2 0x01.
          return new ApduCommand(CLA, INS, testMode ? P1_TEST_MODE : P1_LIVE_MODE, testMode ? P2_TEST_MODE : P2_LIVE_MODE);
     }

     private static final byte CLA = (byte) 0xD0;
     private static final byte INS = (byte) 0x00;
     private static final byte P1_TEST_MODE = (byte) 0x01;
     private static final byte P1_LIVE_MODE = (byte) 0x00;
     private static final byte P2_TEST_MODE = (byte) 0x02;
     private static final byte P2_LIVE_MODE = (byte) 0x01;

     private final boolean testMode;
}
