/*
 * Holds tag 0x9F34 as a mapped binary TLV whose value must be exactly 3 bytes. create is the
 * single length gate. wrap checks the tag of a parsed primitive TLV and passes its value to
 * create, so both paths reach the private constructor with the same check. The MP_CVM_ byte
 * constants are public single-byte codes for callers; nothing in this class reads them.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Cardholder verification tag
 */
public class TagCardholderVerificationMethodResults extends MappedBinaryTlv {
    
    public static int TAG = 0x9F34;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    
    /**
     * Casting an int literal above 127 to byte wraps it around, so 191 is stored as -65. Compare
     * these constants with byte values, not with unsigned int readings of the bytes.
     */
    public static final byte MP_CVM_REMOVE_FAIL_OR_SUCCEEDING_RULE = (byte) 191;
    public static final byte MP_CVM_SIGNATURE = (byte) 30;
    public static final byte MP_CVM_PLAINTEXT_OFFLINE_PIN_AND_SIGNATURE = (byte) 3;
    public static final byte MP_CVM_ENCIPHERED_OFFLINE_PIN_AND_SIGNATURE = (byte) 5;
    public static final byte MP_CVM_PLAINTEXT_OFFLINE_PIN = (byte) 1;
    public static final byte MP_CVM_ENCIPHERED_ONLINE_PIN = (byte) 2;
    public static final byte MP_CVM_ENCIPHERED_OFFLINE_PIN = (byte) 4;
    public static final byte MP_CVM_NO_CMV = (byte) 31;
    public static final byte MP_CVM_FAIL = (byte) 0;

    public static int LENGTH = 3;

    private TagCardholderVerificationMethodResults(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagCardholderVerificationMethodResults create(byte[] value) {
        // Any length other than 3 throws, including an empty array; the byte contents are not
        // inspected.
        if (value.length != LENGTH) {
            throw new IllegalArgumentException("The cardholder verification must be exactly 3 bytes long.");
        }

        return new TagCardholderVerificationMethodResults(value);
    }

    public static TagCardholderVerificationMethodResults wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Cardholder verification tag";
    }
}
