/*
 * Holds a text value under tag TAG as an alphanumeric-special mapped TLV. The value comes either
 * from an integer through create or from an existing primitive TLV through wrap.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericSpecialTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagMpiVipaTrack1 extends MappedAlphanumericSpecialTlv {

    public static final int TAG = 0x5F21;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagMpiVipaTrack1(byte[] value) {
        super(TAG_BYTES, value);
    }

    /**
     * The number is written in decimal and then turned into ASCII, so 42 becomes the two bytes
     * 0x34 0x32; a negative number keeps its leading '-'.
     */
    public static TagMpiVipaTrack1 create(int number) {
        return new TagMpiVipaTrack1(EnDecodeHelper.toAscii(Integer.toString(number)));
    }

    /**
     * Only the tag is checked; the value's length and characters are taken as they are.
     */
    public static TagMpiVipaTrack1 wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES))
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));

        return new TagMpiVipaTrack1(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "MPI and VIPA Track 1";
    }
}
