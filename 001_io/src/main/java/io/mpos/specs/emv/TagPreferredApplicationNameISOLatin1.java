/*
 * Wraps tag 0x9F12 as a mapped ISO Latin-1 alphanumeric TLV. Instances come only from wrap, which
 * checks the tag of a parsed primitive TLV and passes its value on without a length check, or from
 * subclasses through the protected constructor.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphaNumericISOLatin1Tlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Preferred application label
 */
public class TagPreferredApplicationNameISOLatin1 extends MappedAlphaNumericISOLatin1Tlv {
    
    public static int TAG = 0x9F12;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    protected TagPreferredApplicationNameISOLatin1(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagPreferredApplicationNameISOLatin1 wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // The value bytes go to the superclass as the TLV returns them, with no check on length or
        // content.
        return new TagPreferredApplicationNameISOLatin1(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Preferred application label";
    }

}
