/*
 * Wraps an alphanumeric-special TLV value under its own fixed tag. fromTlv copies the value
 * reference into a new instance only after the tag check passes, and throws
 * IllegalArgumentException with the hex tag otherwise.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaMaskedTrack2 extends MappedAlphanumericSpecialTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14670598);

    private VipaMaskedTrack2(byte[] value) {
        super(tag, value);
    }

    public static VipaMaskedTrack2 fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaMaskedTrack2(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Vipa masked track 2";
    }
}
