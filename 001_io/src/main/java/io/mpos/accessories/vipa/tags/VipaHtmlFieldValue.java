/*
 * Turns a string into ASCII bytes with EnDecodeHelper.toAscii and stores them as a binary TLV
 * under a fixed tag; fromString is the only entry point, because the constructor is private.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public final class VipaHtmlFieldValue extends MappedBinaryTlv {
    private static int tagNumber = 14658051;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private VipaHtmlFieldValue(byte[] value) {
        super(tag, value);
    }

    @Override
    public final String getDescription() {
        return "VIPA HTML field value";
    }

    public static VipaHtmlFieldValue fromString(String value) {
        return new VipaHtmlFieldValue(EnDecodeHelper.toAscii(value));
    }
}
