/*
 * Wraps a binary TLV value under a fixed tag. fromTlv accepts only a PrimitiveTlv that carries
 * that tag and otherwise throws IllegalArgumentException with the expected tag in hex.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaKeyPressed extends MappedBinaryTlv {
    public static int tagNumber = 14656005;
    /**
     * Depends on tagNumber being initialized first, which its earlier declaration ensures.
     */
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private VipaKeyPressed(byte[] value) {
        super(tag, value);
    }

    public static VipaKeyPressed fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaKeyPressed(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "VIPA key pressed";
    }
}
