/*
 * Holds an application currency code under tag 0x9F42 as a numeric-mapped TLV. wrap is the only
 * factory. It rejects a primitive TLV whose tag differs, and then one whose value is not exactly 2
 * bytes, before calling the private constructor.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing an Application Currency Code tag.
 */
public class TagApplicationCurrencyCode extends MappedNumericTlv {

    /**
     * Written in decimal: 40770 is 0x9F42 (159 × 256 + 66).
     */
    public final static int TAG = 40770;
    public final static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public final static int FIXED_LENGTH = 2;

    private TagApplicationCurrencyCode(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Indicates the currency in which the account is managed according to ISO 4217";
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagApplicationCurrencyCode#TAG_BYTES}
     * @return the TagApplicationCurrencyCode after doing some tests
     */
    public static TagApplicationCurrencyCode wrap(PrimitiveTlv primitiveTagLengthValue) {
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        // Exactly 2 bytes are required, so a 1- or 3-byte value fails even with the right tag.
        if (primitiveTagLengthValue.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagApplicationCurrencyCode(primitiveTagLengthValue.getValue());
    }

}
