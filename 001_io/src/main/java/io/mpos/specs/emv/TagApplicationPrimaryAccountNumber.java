/*
 * Creates or wraps tag 5A, the account number, as compressed numeric digits of variable length.
 * create strips non-digits and packs them two per byte, padding an odd count with F. wrap checks
 * only the tag and accepts a value of any length.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedCompressedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagApplicationPrimaryAccountNumber extends MappedCompressedNumericTlv {

    public static int TAG = 0x5A;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagApplicationPrimaryAccountNumber(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Valid cardholder account number";
    }

    public static TagApplicationPrimaryAccountNumber create(String pan) {
        // Sixteen digits give eight bytes, and fifteen digits also give eight, with the last
        // nibble F. The compressed numeric branch of internalToString removes that trailing F
        // again when rendering.
        pan = EnDecodeHelper.removeAllExceptNumeric(pan);
        byte[] encodedValue = MappedCompressedNumericTlv.encodeValueVariableLength(pan);
        return new TagApplicationPrimaryAccountNumber(encodedValue);
    }

    public static TagApplicationPrimaryAccountNumber wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagApplicationPrimaryAccountNumber(primitiveTlv.getValue());
    }
}
