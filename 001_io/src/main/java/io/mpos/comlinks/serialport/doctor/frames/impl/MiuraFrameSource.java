/*
 * Each getter serializes an ApduCommand built from four constant bytes and wraps it in an
 * IsoBlockFrame with leading bytes 0x01 and 0x00, returning a new array on each call.
 */
package io.mpos.comlinks.serialport.doctor.frames.impl;

import io.mpos.comlinks.serialport.doctor.frames.FrameSource;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.iso7816.IsoBlockFrame;

public class MiuraFrameSource implements FrameSource {

    @Override
    public byte[] getFirstFrame() {
        ApduCommand apduCommand = new ApduCommand((byte) 0xd0, (byte) 0x00, (byte) 0x00, (byte) 0x00);
        return new IsoBlockFrame((byte) 0x01, (byte) 0x00, apduCommand.serialize()).serialize();
    }

    @Override
    public byte[] getSecondFrame() {
        // The first APDU byte matches the first frame; only the other three differ.
        ApduCommand apduCommand = new ApduCommand((byte) 0xd0, (byte) 0xc0, (byte) 0x00, (byte) 0x10);
        return new IsoBlockFrame((byte) 0x01, (byte) 0x00, apduCommand.serialize()).serialize();
    }
}
