/*
 * Builds a fixed header-only APDU with class 0xD0, instruction 0xFF and zero P1 and P2.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.iso7816.ApduCommand;

public final class ProbeCommand implements VipaCommand {
     @Override
     public final ApduCommand toApdu() {
          return new ApduCommand(CLA, INS, P1, P2);
     }

     private static final byte CLA = (byte) 0xD0;
     private static final byte INS = (byte) 0xFF;
     private static final byte P1 = (byte) 0x00;
     private static final byte P2 = (byte) 0x00;

     /**
      * The command has no fields, so every instance equals any other and shares the class hash
      * code.
      */
     @Override
     public boolean equals(Object obj) {
          return (obj instanceof ProbeCommand);
     }

     @Override
     public int hashCode() {
          return ProbeCommand.class.hashCode();
     }
}
