package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphaNumericISOLatin1Tlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing an Application ApplicationLabel tag with the characterSet of ISO LATIN 1.
 */
public class TagApplicationLabelISOLatin1 extends MappedAlphaNumericISOLatin1Tlv {

    public static int TAG = 0x50;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int MIN_LENGTH = 1;
    public static int MAX_LENGTH = 16;

    /**
     * Private, so every instance has passed the length bounds in create.
     */
    private TagApplicationLabelISOLatin1(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Mnemonic associated with the AID according to ISO/IEC 7816-5";
    }

    /**
     * Creates an Application Label from a byte array and tests if it is valid according to the EMV standard
     * @param value the array of bytes which should be tested
     * @return the TagApplicationLabel if valid
     */
    static public TagApplicationLabelISOLatin1 create(byte[] value) {
        // Accepts 1 to 16 bytes inclusive: an empty array is rejected and a 16-byte one is kept. A
        // null array throws NullPointerException here.
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The AID must be at least 1 bytes long.");
        } else if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The AID must not be longer than 16 bytes.");
        } else {
            return new TagApplicationLabelISOLatin1(value);
        }
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagApplicationLabelISOLatin1#TAG_BYTES}
     * @return the TagApplicationLabel after doing some tests
     */
    public static TagApplicationLabelISOLatin1 wrap(PrimitiveTlv primitiveTagLengthValue) {
        // Only the tag is checked here. The length bounds are left to create, so both entry points
        // enforce the same range.
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(primitiveTagLengthValue.getValue());
    }

}
