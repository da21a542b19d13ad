/*
 * Holds an application identifier under tag 9F06 as raw bytes. create enforces a length of 5 to 16
 * bytes. wrap checks only the tag before delegating to create, so parsed values face the same
 * bounds.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagApplicationIdentifier extends MappedBinaryTlv {

    public static int TAG = 0x9F06;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int MIN_LENGTH = 5; //bytes
    public static int MAX_LENGTH = 16; //bytes

    private TagApplicationIdentifier(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Identifies the application as described in ISO/IEC 7816-5";
    }

    /**
     * Both bounds are inclusive: 5 and 16 bytes pass, while 4 or 17 throw. A null array throws
     * NullPointerException at the length read.
     */
    public static TagApplicationIdentifier create(byte[] value) {
        if (value.length < MIN_LENGTH) {
            throw new IllegalArgumentException("The AID must be at least 5 bytes long.");
        } else if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The AID must not be longer than 16 bytes.");
        }
        return new TagApplicationIdentifier(value);
    }

    public static TagApplicationIdentifier wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(primitiveTlv.getValue());
    }
}
