/*
 * Wraps a binary TLV value under a fixed tag. fromTlv checks the tag before it reads the value and
 * throws IllegalArgumentException with the expected tag in hex for any other tag, so instances
 * always carry this tag.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaSredData extends MappedBinaryTlv {
    public static final byte[] tag = ByteHelper.intToStrippedByteArray(14671632);

    private VipaSredData(byte[] value) {
        super(tag, value);
    }

    public static VipaSredData fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaSredData(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Vipa SRED Data";
    }
}
