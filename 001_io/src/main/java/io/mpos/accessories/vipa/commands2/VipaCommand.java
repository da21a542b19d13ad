/*
 * The common contract for terminal commands: each implementation turns its own fields into a
 * single ISO 7816 APDU.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.iso7816.ApduCommand;

public interface VipaCommand {
    ApduCommand toApdu();
}
