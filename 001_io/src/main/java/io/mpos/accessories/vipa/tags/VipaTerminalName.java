/*
 * Holds an alphanumeric-special TLV value under a fixed tag computed from tagNumber. fromTlv
 * builds an instance only after the tag check passes and throws IllegalArgumentException with the
 * hex tag otherwise.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaTerminalName extends MappedAlphanumericSpecialTlv {
    public static int tagNumber = 57101;
    /**
     * tagNumber's earlier declaration means it already holds its value when this initializer
     * converts it to bytes.
     */
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private VipaTerminalName(byte[] value) {
        super(tag, value);
    }

    @Override
    public final String getDescription() {
        return "VIPA Terminal Name";
    }

    public static VipaTerminalName fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaTerminalName(tlv.getValue());
    }
}
