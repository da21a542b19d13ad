/*
 * Builds the tag 9F09 value from exactly two bytes, kept in the order given with value0 first.
 * create is the only way to construct an instance, and no wrap from a parsed TLV is offered.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagApplicationVersionNumber extends MappedBinaryTlv {

    public static int TAG = 0x9F09;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagApplicationVersionNumber(byte value0, byte value1) {
        super(TAG_BYTES, new byte[]{value0, value1});
    }

    @Override
    public String getDescription() {
        return "Version number assigned by the payment system for the application";
    }

    public static TagApplicationVersionNumber create(byte value0, byte value1) {
        return new TagApplicationVersionNumber(value0, value1);
    }
}
