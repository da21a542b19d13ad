/*
 * Maps a primitive TLV with tag 48 onto a numeric card-status wrapper. Objects come only from
 * wrap, which calls the private constructor only if the source's tag bytes match TAG_BYTES and its
 * value is exactly FIXED_LENGTH bytes long; a one- or three-byte value throws
 * IllegalArgumentException.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * 48
 *
 */
public class TagMpiVipaCardStatus extends MappedNumericTlv {

    public static final int TAG = 0x48;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static final int FIXED_LENGTH = 2;

    private TagMpiVipaCardStatus(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagMpiVipaCardStatus wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }

        if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of=" + FIXED_LENGTH);
        }

        return new TagMpiVipaCardStatus(primitiveTlv.getValue());
    }

    @Override
    public String getDescription() {
        return "MPI and VIPA Card Status";
    }

}
