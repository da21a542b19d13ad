/*
 * Wraps tag 0x5A as a mapped compressed-numeric TLV that holds a PAN of at most 19 digits. create
 * starts from text: it filters the string through EnDecodeHelper, checks the resulting length and
 * encodes it with the inherited encodeValueVariableLength. wrap starts from a parsed primitive
 * TLV: it checks the tag and that the value is at most MAX_LENGTH_BYTES long, then keeps the bytes
 * unchanged.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedCompressedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Application Primary Account Number (PAN); Valid cardholder account number
 */
public class TagPAN extends MappedCompressedNumericTlv {
    
    public static int TAG = 0x5A;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int MAX_LENGTH_DIGITS = 19;
    /**
     * Two digits share one byte, and the +1 rounds odd counts up: (19 + 1) / 2 = 10 bytes.
     */
    public static int MAX_LENGTH_BYTES = (MAX_LENGTH_DIGITS + 1) / 2;

    private TagPAN(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagPAN create(String pan) {
        String extractedPan = EnDecodeHelper.removeAllExceptNumeric(pan);

        // The limit applies to the filtered string, not to the raw input, so 20 characters of
        // input can still pass if filtering shortens them.
        if (extractedPan.length() > MAX_LENGTH_DIGITS) {
            throw new IllegalArgumentException("The pan must not be longer than 19 digits.");
        }

        byte[] value = encodeValueVariableLength(extractedPan);

        return new TagPAN(value);
    }

    public static TagPAN wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        
        // Here the limit is counted in encoded bytes, so an 11-byte value throws while 10 bytes
        // passes.
        if (tlv.getValue().length > MAX_LENGTH_BYTES){
            throw new IllegalArgumentException("The value must not be larger than : " + MAX_LENGTH_BYTES);
        }
        
        return new TagPAN(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Application Primary Account Number (PAN); Valid cardholder account number";
    }

}
