package io.mpos.accessories.vipa.protocol;

import io.mpos.accessories.vipa.commands2.VipaCommand;
import io.mpos.specs.iso7816.ApduCommand;

public final class BlockFrameEncoder {

    /**
     * Frames the VIPA command, using block 0.
     *
     * @param command the VIPA command to wrap into a frame
     * @return the encoded byte frame
     */
    public static byte[] encode(VipaCommand command) {
        ApduCommand apdu = command.toApdu();
        // The serialized APDU becomes the frame payload.
        BlockFrame frame = new BlockFrame((byte) 0x0, apdu.serialize());
        return frame.serialize();
    }

}
