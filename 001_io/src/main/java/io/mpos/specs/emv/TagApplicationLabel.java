/*
 * Holds the label of tag 50 as 1 to 16 raw bytes. wrap checks the tag and then reuses create, so
 * an empty or over-long parsed label fails with the same IllegalArgumentException as direct
 * construction.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagApplicationLabel extends MappedAlphanumericSpecialTlv {

    public static int TAG = 0x50;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int MIN_LENGTH = 1; //bytes
    public static int MAX_LENGTH = 16; //bytes

    private TagApplicationLabel(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Mnemonic associated with the AID according to ISO/IEC 7816-5";
    }

    /**
     * The one-byte minimum means an empty array is refused. Beyond its length, the value is not
     * inspected here, so no character check happens before construction.
     */
    public static TagApplicationLabel create(byte[] value) {
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The AID must be at least 1 bytes long.");
        } else if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The AID must not be longer than 16 bytes.");
        }
        return new TagApplicationLabel(value);
    }

    public static TagApplicationLabel wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(primitiveTlv.getValue());
    }
}
