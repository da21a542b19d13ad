/*
 * Wraps a string, converted to ASCII bytes by EnDecodeHelper.toAscii, in a binary TLV under a
 * fixed tag; since the constructor is private, every instance comes from fromString.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public final class VipaHtmlResourcePath extends MappedBinaryTlv {
    private static int tagNumber = 14658049;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private VipaHtmlResourcePath(byte[] value) {
        super(tag, value);
    }

    @Override
    public final String getDescription() {
        return "VIPA HTML resource path";
    }

    public static VipaHtmlResourcePath fromString(String value) {
        return new VipaHtmlResourcePath(EnDecodeHelper.toAscii(value));
    }
}
