package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing an Application PriorityIndicator tag.
 */
public class TagApplicationPriorityIndicator extends MappedBinaryTlv {

    public static int TAG = 0x87;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 1;

    /**
     * Private, so instances come only from create or wrap and always hold exactly one byte.
     */
    private TagApplicationPriorityIndicator(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Priority of the application";
    }

    /**
     * Creates an Application Priority Indicator from a byte array and tests if it is valid according to the EMV standard
     * @param value the array of bytes which should be tested
     * @return the TagApplicationPriorityIndicator if valid
     */
    public static TagApplicationPriorityIndicator create(byte[] value) {
        // Checked in create rather than in wrap, so callers building the tag directly get the same
        // one-byte rule. An empty array is rejected.
        if (value.length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagApplicationPriorityIndicator(value);
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagApplicationPriorityIndicator#TAG_BYTES}
     * @return the TagApplicationPriorityIndicator after doing some tests
     */
    public static TagApplicationPriorityIndicator wrap(PrimitiveTlv primitiveTagLengthValue) {
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        // Only the tag is verified here; create checks the length.
        return create(primitiveTagLengthValue.getValue());
    }

}
