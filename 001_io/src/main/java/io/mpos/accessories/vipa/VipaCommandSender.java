/*
 * Frames VipaCommand objects with BlockFrameEncoder and writes the resulting bytes to an
 * accessory; the handlers use it to send their commands from start.
 */
package io.mpos.accessories.vipa;

import io.mpos.accessories.vipa.protocol.BlockFrameEncoder;
import io.mpos.accessories.vipa.commands2.VipaCommand;
import io.mpos.shared.accessories.AbstractAccessory;

/**
 * {@link io.mpos.accessories.vipa.VipaCommandSender} encodes commands
 * and sends them to a VIPA compatible device.
 */
public final class VipaCommandSender {

    private AbstractAccessory accessory;
    private BlockFrameEncoder commandEncoder;

    public VipaCommandSender(AbstractAccessory accessory, final BlockFrameEncoder commandEncoder) {
        this.accessory = accessory;
        this.commandEncoder = commandEncoder;
    }

    public final void send(final VipaCommand command) {
        final byte[] encodedBytes = BlockFrameEncoder.encode(command);
        accessory.sendData(encodedBytes);
    }

    /**
     * Uses the same framing as send and passes the flag unchanged to the accessory's two-argument
     * sendData.
     */
    public final void sendWithFlag(final VipaCommand command, final boolean flag) {
        final byte[] encodedBytes = BlockFrameEncoder.encode(command);
        accessory.sendData(encodedBytes, flag);
    }

    /**
     * Skips framing, so the bytes must already be in the form the accessory expects.
     */
    public final void sendBytes(final byte[] bytes) {
        accessory.sendData(bytes);
    }
}
