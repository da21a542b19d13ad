/*
 * Creates or wraps tag 9F03, the secondary or cashback amount, in the same six-byte right-aligned
 * numeric layout as the authorised amount. create starts from a decimal string, and wrap checks
 * the tag first and then the exact length.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagAmountOther extends MappedNumericTlv {

    public static int TAG = 0x9F03;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 6;

    private TagAmountOther(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Secondary amount associated with the transaction representing a cashback amount";
    }

    public static TagAmountOther create(String decimalAmountString) {
        // Only digits are kept, so "5.50" encodes as 00 00 00 00 05 50. Too many digits for six
        // bytes makes the encoder throw IllegalArgumentException.
        decimalAmountString = EnDecodeHelper.removeAllExceptNumeric(decimalAmountString);
        byte[] encodedValue = MappedNumericTlv.encodeValueFixedLength(decimalAmountString, FIXED_LENGTH);
        return new TagAmountOther(encodedValue);
    }

    public static TagAmountOther wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)){
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        } else if (primitiveTlv.getValue().length != FIXED_LENGTH){
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagAmountOther(primitiveTlv.getValue());
    }
}
