/*
 * Wraps tag 0x9F0B as a mapped alphanumeric-special TLV for names of 27 to 45 bytes. That range
 * starts just above the 26-byte limit of TagCardholderName, so any length in either range fits
 * only one of the two types. create enforces the bounds and uses the private constructor. wrap
 * checks the tag of a parsed primitive TLV and then reuses create, so both paths share the same
 * length rule.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Indicates the whole cardholder name when greater than 26 characters using the same coding convention as in ISO 7813
 */
public class TagCardholderNameExtended extends MappedAlphanumericSpecialTlv {

    public static int TAG = 0x9F0B;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int MIN_LENGTH = 27;
    public static int MAX_LENGTH = 45;

    private TagCardholderNameExtended(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagCardholderNameExtended create(byte[] value) {
        // The range is inclusive: values of 27 and 45 bytes pass, while 26 or 46 bytes throw. A
        // null array fails with a NullPointerException on .length.
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The name must be at least 5 bytes long.");
        }
        if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The name must not be longer than 16 bytes.");
        }

        return new TagCardholderNameExtended(value);
    }

    public static TagCardholderNameExtended wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the whole cardholder name when greater than 26 characters using the same coding convention as in ISO 7813";
    }
}
