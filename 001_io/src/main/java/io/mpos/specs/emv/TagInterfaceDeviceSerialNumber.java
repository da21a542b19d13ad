/*
 * Wraps tag 0x9F1E as a mapped alphanumeric TLV with no length check. create passes the bytes
 * unchanged to the private constructor. wrap accepts a parsed primitive TLV only if it carries
 * this tag, then reuses create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Serial number of the interface device
 */
public class TagInterfaceDeviceSerialNumber extends MappedAlphanumericTlv {

    public static int TAG = 0x9F1E;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagInterfaceDeviceSerialNumber(byte[] bytes) {
        super(TAG_BYTES, bytes);
    }

    public static TagInterfaceDeviceSerialNumber create(byte[] bytes) {

        return new TagInterfaceDeviceSerialNumber(bytes);
    }

    public static TagInterfaceDeviceSerialNumber wrap(PrimitiveTlv tlv) {
        // A tag mismatch throws before the value is read, so a TLV with the wrong tag never
        // reaches the constructor.
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Code that defines the disposition of a message";
    }
}
