/*
 * Wraps tag 0x84 as a mapped binary TLV with no length or content checks. create passes the bytes
 * straight to the private constructor. wrap adds only a tag check on a parsed primitive TLV before
 * reusing create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Identifies the name of the DF as described in ISO/IEC 7816-4
 */
public class TagDedicatedFileName extends MappedBinaryTlv {
    
    public static int TAG = 0x84;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagDedicatedFileName(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagDedicatedFileName create(byte[] value) {
        return new TagDedicatedFileName(value);
    }

    public static TagDedicatedFileName wrap(PrimitiveTlv tlv) {
        // A primitive TLV with any other tag is rejected, and the expected tag appears in hex in
        // the message.
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Identifies the name of the DF as described in ISO/IEC 7816-4";
    }
}
