/*
 * Represents a binary decision value under tag TAG. It can be built from a boolean, from raw value
 * bytes, or by wrapping a primitive TLV whose tag matches.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagMpiVipaDecision extends MappedBinaryTlv {

    public static final int TAG = 0xC0;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * The boolean constructor maps true to a single 0x01 byte and false to a single 0x00 byte.
     */
    public static final byte[] DECISION_FALSE = {0x00};
    public static final byte[] DECISION_TRUE = {0x01};

    public TagMpiVipaDecision(boolean decision) {
        super(TAG_BYTES, decision ? DECISION_TRUE : DECISION_FALSE);
    }

    /**
     * Takes the bytes as given, with no check on length or content, so values other than the two
     * constants are accepted.
     */
    public TagMpiVipaDecision(byte[] decision) {
        super(TAG_BYTES, decision);
    }

    /**
     * Only the tag is checked; the value is passed through unchanged.
     */
    public static TagMpiVipaDecision wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES))
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));

        return new TagMpiVipaDecision(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "MIURA and VIPA DECISION";
    }
}
