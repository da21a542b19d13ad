/*
 * Represents a one-byte numeric sequence number under tag 5F34. create keeps only digits and
 * right-aligns them in one byte, while wrap validates an existing TLV's tag and length.
 * decodeValue, inherited from the numeric base, reads the byte back as a BCD number.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagApplicationPrimaryAccountNumberSequenceNumber extends MappedNumericTlv {

    public static int TAG = 0x5F34;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 1;

    private TagApplicationPrimaryAccountNumberSequenceNumber(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Identifies and differentiates cards with the same PAN";
    }

    public static TagApplicationPrimaryAccountNumberSequenceNumber create(String panSequenceNumberString) {
        // Non-digit characters are removed first, so " 02 " becomes "02", which is stored as byte
        // 02 and read back by decodeValue as 2. Packing to more than one byte throws.
        panSequenceNumberString = EnDecodeHelper.removeAllExceptNumeric(panSequenceNumberString);
        byte[] encodedValue = MappedNumericTlv.encodeValueFixedLength(panSequenceNumberString, FIXED_LENGTH);
        return new TagApplicationPrimaryAccountNumberSequenceNumber(encodedValue);
    }

    /**
     * Shares tag 5F34 and the one-byte length check with TagApplicationPAN.
     */
    public static TagApplicationPrimaryAccountNumberSequenceNumber wrap(PrimitiveTlv primitiveTlv) {
        // Checks run as tag then length, so the only values accepted are one-byte values under tag
        // 5F34.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        } else if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagApplicationPrimaryAccountNumberSequenceNumber(primitiveTlv.getValue());
    }
}
