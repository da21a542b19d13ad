/*
 * An IsoBlockFrame whose first constructor argument is fixed at 1; callers supply only the block
 * byte and the data.
 */
package io.mpos.accessories.vipa.protocol;

import io.mpos.specs.iso7816.IsoBlockFrame;

public final class BlockFrame extends IsoBlockFrame {
    public BlockFrame(byte block, byte[] data) {
        super((byte) 1, block, data);
    }
}
