/*
 * Holds the Discover contactless card verification results under tag 0x9F53 as an 8-byte binary
 * TLV. create enforces the length, and wrap adds a tag check before delegating to create.
 * indicatesNoCvm reads one flag bit from the stored value, relying on the length that create
 * guarantees.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagDiscoverContactlessCardVerificationResults extends MappedBinaryTlv {

    public static int TAG = 0x9f53;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int LENGTH = 8;

    /**
     * Mask for bit 8 (the top bit) of the third value byte.
     */
    public static final byte CCVR_3RD_BYTE_INVERSE_NOCVM_FLAG = (byte) 0x80;

    private TagDiscoverContactlessCardVerificationResults(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Discover Contactless Card Verification Results tag";
    }

    public static TagDiscoverContactlessCardVerificationResults create(byte[] value) {
        // Only exactly 8 bytes are accepted, so the byte index read in indicatesNoCvm always
        // exists.
        if (value.length != LENGTH) {
            throw new IllegalArgumentException("The results must be exactly 8 bytes long.");
        }
        return new TagDiscoverContactlessCardVerificationResults(value);
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagDiscoverContactlessCardVerificationResults#TAG_BYTES}
     * @return the TagDiscoverContactlessCardVerificationResults after doing some tests
     */
    public static TagDiscoverContactlessCardVerificationResults wrap(PrimitiveTlv primitiveTagLengthValue) {
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(primitiveTagLengthValue.getValue());
    }

    /**
     * The byte is sign-extended to int and ANDed with 0xFFFFFF80, and the constant also widens to
     * -128. Third byte 0xC0 gives -128, equal to the constant, so the method returns false. Third
     * byte 0x40 gives 0, not equal, so it returns true.
     */
    public boolean indicatesNoCvm() {
        // the flag is inverse: a cleared bit 8 of the third byte means no CVM
        return (getValue()[2] & ~0x7f) != CCVR_3RD_BYTE_INVERSE_NOCVM_FLAG;
    }
}
