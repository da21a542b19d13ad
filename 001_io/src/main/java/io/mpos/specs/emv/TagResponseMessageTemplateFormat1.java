/*
 * Wraps tag 0x80 as a mapped variable-length TLV with no length or content checks. create passes
 * the bytes to the private constructor. wrap adds only a tag check on a parsed primitive TLV
 * before calling create. The bytes are kept as one value and are not split into child tags here.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedVariableTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Contains the data objects (without tags and lengths) returned by the ICC in response to a command
 */
public class TagResponseMessageTemplateFormat1 extends MappedVariableTlv {
    
    public static int TAG = 0x80;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagResponseMessageTemplateFormat1(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagResponseMessageTemplateFormat1 create(byte[] value) {
        return new TagResponseMessageTemplateFormat1(value);
    }

    public static TagResponseMessageTemplateFormat1 wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            // A TLV with any other tag is rejected, so a mismatched value never becomes this type.
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Contains the data objects (without tags and lengths) returned by the ICC in response to a command";
    }
}
