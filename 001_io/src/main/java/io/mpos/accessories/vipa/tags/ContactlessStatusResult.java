/*
 * Wraps a binary TLV value under one fixed tag; fromTlv is the only way to build one, and it
 * throws IllegalArgumentException naming the expected tag in hex when the given TLV's tag differs.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class ContactlessStatusResult extends MappedBinaryTlv {
    private static int tagNumber = 14663777;
    /**
     * tagNumber is declared above, so it is already set when this initializer runs.
     */
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private ContactlessStatusResult(byte[] value) {
        super(tag, value);
    }

    public static ContactlessStatusResult fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new ContactlessStatusResult(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "Contactless Transaction Status Result";
    }
}
