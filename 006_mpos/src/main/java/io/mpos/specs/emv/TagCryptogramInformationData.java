/*
 * Holds cryptogram information data under tag 0x9F27 as a numeric-mapped TLV. wrap is the only
 * factory. It requires the matching tag and then a value of exactly one byte before calling the
 * private constructor.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing an Application Cryptogram Information Data tag.
 */
public class TagCryptogramInformationData extends MappedNumericTlv {

    public final static int TAG = 0x9f27;
    public final static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public final static int FIXED_LENGTH = 1;

    private TagCryptogramInformationData(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "The result of a cryptogram generation";
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagCryptogramInformationData#TAG_BYTES}
     * @return the TagCryptogramInformationData after doing some tests
     */
    public static TagCryptogramInformationData wrap(PrimitiveTlv primitiveTagLengthValue) {
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        // A single byte is required, so an empty value or a 2-byte value with the right tag fails
        // here.
        if (primitiveTagLengthValue.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagCryptogramInformationData(primitiveTagLengthValue.getValue());
    }

}
