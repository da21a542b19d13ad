/*
 * Holds an application cryptogram under tag 0x9F26 as a numeric-mapped TLV. There is no create
 * method and the constructor is private. The only way in is wrap, which takes a parsed primitive
 * TLV and accepts it only if it has this tag and exactly 8 value bytes.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing an Application Cryptogram tag.
 */
public class TagApplicationCryptogram extends MappedNumericTlv {

    public final static int TAG = 0x9f26;
    public final static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public final static int FIXED_LENGTH = 8;

    private TagApplicationCryptogram(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "The result of a cryptogram generation";
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagApplicationCryptogram#TAG_BYTES}
     * @return the TagApplicationCryptogram after doing some tests
     */
    public static TagApplicationCryptogram wrap(PrimitiveTlv primitiveTagLengthValue) {
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        // Checked after the tag, so 7 or 9 value bytes under the right tag fail here. Passing both
        // checks is what makes the instance always 8 bytes.
        if (primitiveTagLengthValue.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagApplicationCryptogram(primitiveTagLengthValue.getValue());
    }

}
