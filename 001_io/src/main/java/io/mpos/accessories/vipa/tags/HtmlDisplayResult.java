/*
 * Holds a binary TLV value under a fixed tag that the private constructor rebuilds from tagNumber
 * on each instance, so it uses tagNumber's value at construction time.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class HtmlDisplayResult extends MappedBinaryTlv {
    public static int tagNumber = 14658053;

    static {
        ByteHelper.intToStrippedByteArray(14658053);
    }

    private HtmlDisplayResult(byte[] value) {
        super(ByteHelper.intToStrippedByteArray(tagNumber), value);
    }

    @Override
    public final String getDescription() {
        return "Html Display Result";
    }
}
