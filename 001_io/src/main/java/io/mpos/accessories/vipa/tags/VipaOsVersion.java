/*
 * Holds an alphanumeric-special TLV value under a fixed tag derived from tagNumber. fromTlv builds
 * an instance only from a PrimitiveTlv with that tag and throws IllegalArgumentException naming
 * the hex tag otherwise.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaOsVersion extends MappedAlphanumericSpecialTlv {
    public static int tagNumber = 57215;
    /**
     * This must follow tagNumber's initializer, so that the tag is not computed from the default
     * value 0.
     */
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private VipaOsVersion(byte[] value) {
        super(tag, value);
    }

    @Override
    public final String getDescription() {
        return "VIPA Os Version";
    }

    public static VipaOsVersion fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaOsVersion(tlv.getValue());
    }
}
