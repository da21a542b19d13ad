/*
 * Wraps a cardholder name of 2 to 26 bytes as a TLV element under tag 0x5F20, with the character
 * mapping inherited from its parent. The constructor is private, so instances come only from
 * create or wrap. wrap first confirms that an already parsed primitive TLV carries this tag, then
 * passes its value to create for the length check.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing a Cardholder Name tag.
 */
public class TagCardholderName extends MappedAlphanumericSpecialTlv {

    public static int TAG = 0x5f20;
    /**
     * Computed once, at class load, from TAG. Neither field is final, so assigning TAG later
     * leaves TAG_BYTES unchanged.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int MIN_LENGTH = 2;
    public static int MAX_LENGTH = 26;

    private TagCardholderName(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Indicates cardholder name according to ISO 7813";
    }

    public static TagCardholderName create(byte[] value) {
        // Both bounds are inclusive: 2 and 26 bytes pass, while 1 or 27 bytes are rejected with
        // the actual length in the message.
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException(
                    "The name must be at least " + MIN_LENGTH + " bytes long. (" + value.length + ")");
        } else if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "The name must not be longer than " + MAX_LENGTH + " bytes. (" + value.length + ")");
        } else {
            return new TagCardholderName(value);
        }
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagCardholderName#TAG_BYTES}
     * @return the TagCardholderName after doing some tests
     */
    public static TagCardholderName wrap(PrimitiveTlv primitiveTagLengthValue) {
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        // The tag is checked before create runs, so a value with the wrong tag and a bad length
        // reports the tag error.
        return create(primitiveTagLengthValue.getValue());
    }

}
