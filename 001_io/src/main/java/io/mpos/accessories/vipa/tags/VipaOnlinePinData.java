/*
 * Wraps a binary TLV value under a fixed tag. fromTlv accepts only a PrimitiveTlv whose tag equals
 * it, throws IllegalArgumentException naming the expected hex tag otherwise, and passes the value
 * to the private constructor.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaOnlinePinData extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14675308);

    private VipaOnlinePinData(byte[] value) {
        super(tag, value);
    }

    public static VipaOnlinePinData fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaOnlinePinData(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Vipa Online PIN Data";
    }
}
