/*
 * Creates or wraps a one-byte numeric TLV. create reduces the input to digits and right-aligns
 * them in a single byte through the numeric encoder. wrap checks an existing PrimitiveTlv and
 * keeps its value.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Uses tag 5F34, the same tag as TagApplicationPrimaryAccountNumberSequenceNumber, and like that
 * class expects one byte.
 */
public class TagApplicationPAN extends MappedNumericTlv {

    public static int TAG = 0x5F34;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 1;

    private TagApplicationPAN(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Identifies and differentiates cards with the same PAN ";
    }

    public static TagApplicationPAN create(String panSequenceNumberString) {
        // Two digits fill the single byte, so "01" encodes as 01. Input that packs to more than
        // one byte makes the encoder throw.
        panSequenceNumberString = EnDecodeHelper.removeAllExceptNumeric(panSequenceNumberString);
        byte[] encodedValue = MappedNumericTlv.encodeValueFixedLength(panSequenceNumberString, FIXED_LENGTH);
        return new TagApplicationPAN(encodedValue);
    }

    /**
     * A 5F34 value of other than one byte is rejected here by the length check.
     */
    public static TagApplicationPAN wrap(PrimitiveTlv primitiveTlv) {
        // The tag test runs before the length test, so a TLV with both the wrong tag and the wrong
        // length reports the tag error.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        } else if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagApplicationPAN(primitiveTlv.getValue());
    }
}
