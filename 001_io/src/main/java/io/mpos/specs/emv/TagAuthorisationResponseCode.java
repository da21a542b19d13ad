/*
 * Places a caller-supplied byte array under tag 8A. create passes the bytes straight to the
 * constructor, and wrap confirms only the tag before delegating to create, so this class performs
 * no length or content check.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagAuthorisationResponseCode extends MappedAlphanumericTlv {

    public static int TAG = 0x8A;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 2;

    private TagAuthorisationResponseCode(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Code that defines the disposition of a message";
    }

    public static TagAuthorisationResponseCode create(byte[] value) {
        return new TagAuthorisationResponseCode(value);
    }

    public static TagAuthorisationResponseCode wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)){
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(primitiveTlv.getValue());
    }
}
