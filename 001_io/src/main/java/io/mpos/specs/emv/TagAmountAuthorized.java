/*
 * Creates or wraps tag 9F02, the authorised amount, as a six-byte numeric value. create reduces
 * the input to digits and right-aligns them through the numeric encoder. wrap accepts a
 * PrimitiveTlv only when its tag matches and its value is exactly six bytes.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagAmountAuthorized extends MappedNumericTlv {

    public static int TAG = 0x9F02;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 6;

    private TagAmountAuthorized(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Authorised amount of the transaction (excluding adjustments)";
    }

    public static TagAmountAuthorized create(String decimalAmountString) {
        // Separators are stripped first, so "10.00" becomes "1000" and encodes as 00 00 00 00 10
        // 00. Input that packs to more than six bytes throws from the encoder.
        decimalAmountString = EnDecodeHelper.removeAllExceptNumeric(decimalAmountString);
        byte[] encodedValue = MappedNumericTlv.encodeValueFixedLength(decimalAmountString, FIXED_LENGTH);
        return new TagAmountAuthorized(encodedValue);
    }

    public static TagAmountAuthorized wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)){
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        } else if (primitiveTlv.getValue().length != FIXED_LENGTH){
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagAmountAuthorized(primitiveTlv.getValue());
    }
}
