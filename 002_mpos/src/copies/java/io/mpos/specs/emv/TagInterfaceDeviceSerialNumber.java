/*
 * Maps a primitive TLV with tag 9F1E onto an alphanumeric wrapper. wrap accepts only a source
 * whose tag bytes equal TAG_BYTES and then goes through create, which hands the value bytes to the
 * superclass unchanged, with no length or content check.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * 
 * 9f1e
 * variable characters
 *
 *
 */
public class TagInterfaceDeviceSerialNumber extends MappedAlphanumericTlv {


    public static int TAG = 0x9F1E;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);


    private TagInterfaceDeviceSerialNumber(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Code that defines the disposition of a message";
    }

    public static TagInterfaceDeviceSerialNumber create(byte[] value) {
        return new TagInterfaceDeviceSerialNumber(value);
    }

    public static TagInterfaceDeviceSerialNumber wrap(PrimitiveTlv primitiveTlv) {
        // A mismatched tag throws IllegalArgumentException.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(primitiveTlv.getValue());
    }

}
