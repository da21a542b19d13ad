/*
 * Holds an alphanumeric TLV value under the fixed tag 0x88; fromTlv checks the incoming tag first
 * and throws IllegalArgumentException with the expected tag in hex, so a TLV with another tag
 * never reaches the private constructor.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaFileHash extends MappedAlphanumericTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(0x88);

    private VipaFileHash(byte[] value) {
        super(tag, value);
    }

    @Override
    public final String getDescription() {
        return "VIPA File Hash";
    }

    public static VipaFileHash fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaFileHash(tlv.getValue());
    }
}
