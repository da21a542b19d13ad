/*
 * Gives a two-byte numeric value under tag TAG its own mapped TLV type. Instances come only from
 * wrap, which checks the tag and the exact value length of an existing primitive TLV.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagMpiVipaCardStatus extends MappedNumericTlv {

    public static final int TAG = 0x48;
    /**
     * Derived from TAG through ByteHelper; wrap compares incoming tags against these bytes.
     */
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static final int FIXED_LENGTH = 2;

    /**
     * Private, so every instance passes through the checks in wrap.
     */
    private TagMpiVipaCardStatus(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagMpiVipaCardStatus wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES))
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));

        // Any value other than exactly FIXED_LENGTH bytes is rejected, including an empty one.
        if(tlv.getValue().length != FIXED_LENGTH)
            throw new IllegalArgumentException("The value must have a length of=" + FIXED_LENGTH);

        return new TagMpiVipaCardStatus(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "MPI and VIPA Card Status";
    }
}
