/*
 * Builds a binary TLV under a fixed tag from a string, which EnDecodeHelper.toAscii turns into
 * ASCII bytes; the constructor is private, so fromString is the only way to create one.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public final class VipaHtmlFieldKey extends MappedBinaryTlv {
    private static int tagNumber = 14658050;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private VipaHtmlFieldKey(byte[] value) {
        super(tag, value);
    }

    @Override
    public final String getDescription() {
        return "VIPA HTML field key";
    }

    public static VipaHtmlFieldKey fromString(String value) {
        return new VipaHtmlFieldKey(EnDecodeHelper.toAscii(value));
    }
}
