/*
 * Holds a binary TLV value under a fixed tag. Its description text is the same as
 * VipaOnlinePinData's, so only the tag tells the two apart.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaOnlinePinDataAlt extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14671664);

    private VipaOnlinePinDataAlt(byte[] value) {
        super(tag, value);
    }

    @Override
    public final String getDescription() {
        return "Vipa Online PIN Data";
    }
}
