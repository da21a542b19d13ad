/*
 * Wraps the value of BER-TLV tag 0x5F20 as a mapped alphanumeric-special TLV and accepts only
 * values of 2 to 26 bytes. create checks the length and builds the instance through the private
 * constructor. wrap first checks that a parsed primitive TLV carries this tag, then passes its
 * value through create, so parsed values meet the same bounds.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Indicates cardholder name according to ISO 7813
 */
public class TagCardholderName extends MappedAlphanumericSpecialTlv {
    
    public static int TAG = 0x5F20;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    
    public static int MIN_LENGTH = 2;
    public static int MAX_LENGTH = 26;

    private TagCardholderName(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagCardholderName create(byte[] value) {
        // The bounds are inclusive: values of 2 and 26 bytes pass, while 1 or 27 bytes throw. A
        // null array fails with a NullPointerException on .length before either check can raise
        // its message.
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The name must be at least 5 bytes long.");
        }
        if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The name must not be longer than 16 bytes.");
        }

        return new TagCardholderName(value);
    }

    public static TagCardholderName wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates cardholder name according to ISO 7813";
    }
}
