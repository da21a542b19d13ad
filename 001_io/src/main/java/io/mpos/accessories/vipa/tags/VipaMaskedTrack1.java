/*
 * Holds an alphanumeric-special TLV value under a fixed tag. fromTlv is the only way to build one:
 * a PrimitiveTlv with a different tag raises IllegalArgumentException naming the expected tag in
 * hex.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaMaskedTrack1 extends MappedAlphanumericSpecialTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14670597);

    private VipaMaskedTrack1(byte[] value) {
        super(tag, value);
    }

    public static VipaMaskedTrack1 fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaMaskedTrack1(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Vipa masked track 1";
    }
}
