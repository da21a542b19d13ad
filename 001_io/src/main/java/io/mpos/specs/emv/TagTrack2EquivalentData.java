/*
 * Gives typed access to the EMV track 2 equivalent data item with tag 57. It can only be built by
 * wrapping a primitive tlv that already carries that tag.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTrack2EquivalentData extends MappedBinaryTlv {

    public static int TAG = 0x57;
    /**
     * Stripped, so 0x57 gives the single byte 57.
     */
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTrack2EquivalentData(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Contains the data elements of track 2 according to ISO/IEC 7813, excluding start sentinel, end sentinel, and LRC";
    }

    public static TagTrack2EquivalentData wrap(PrimitiveTlv primitiveTlv) {
        // A mismatched tag throws; for example, wrapping a 9F33 item fails with a message naming
        // 57.
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagTrack2EquivalentData(primitiveTlv.getValue());
    }
}
