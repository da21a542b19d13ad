/*
 * Holds an alphanumeric-special TLV value under a fixed tag, and it differs from the other masked
 * track classes only in tag and description. fromTlv throws IllegalArgumentException when the
 * given TLV's tag does not match.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaMaskedTrack3 extends MappedAlphanumericSpecialTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14670599);

    private VipaMaskedTrack3(byte[] value) {
        super(tag, value);
    }

    public static VipaMaskedTrack3 fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaMaskedTrack3(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Vipa masked track 3";
    }
}
