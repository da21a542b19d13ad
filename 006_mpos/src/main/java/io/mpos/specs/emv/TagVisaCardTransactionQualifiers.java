/*
 * Holds the Visa card transaction qualifiers under tag 0x9F6C as a 2-byte binary TLV. create
 * enforces the length, and wrap adds the tag check before delegating to create. indicatesOdcvm
 * tests one bit of the second byte, which exists because of that length check.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing a Visa Card Transaction Qualifiers tag.
 */
public class TagVisaCardTransactionQualifiers extends MappedBinaryTlv {

    public static int TAG = 0x9f6c;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int LENGTH = 2;

    /**
     * Mask for bit 8 (the top bit) of the second value byte.
     */
    public static final byte CTQ_2ND_BYTE_ODCVM_FLAG = (byte) 0x80;

    private TagVisaCardTransactionQualifiers(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Visa Card Transaction Qualifiers (TTQ) tag";
    }

    public static TagVisaCardTransactionQualifiers create(byte[] value) {
        // Only exactly 2 bytes are accepted, so index 1 in indicatesOdcvm is always in range.
        if (value.length != LENGTH) {
            throw new IllegalArgumentException("The qualifiers must be exactly 2 bytes long.");
        }
        return new TagVisaCardTransactionQualifiers(value);
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagVisaCardTransactionQualifiers#TAG_BYTES}
     * @return the TagVisaCardTransactionQualifiers after doing some tests
     */
    public static TagVisaCardTransactionQualifiers wrap(PrimitiveTlv primitiveTagLengthValue) {
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(primitiveTagLengthValue.getValue());
    }

    /**
     * The byte widens with sign extension, and masking with ~0x7f keeps only the sign bits. Second
     * byte 0x80 gives -128, equal to the widened constant, so the result is true. 0x7F gives 0, so
     * the result is false.
     */
    public boolean indicatesOdcvm() {
        return (getValue()[1] & ~0x7f) == CTQ_2ND_BYTE_ODCVM_FLAG;
    }
}
