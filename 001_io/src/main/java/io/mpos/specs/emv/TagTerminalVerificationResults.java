/*
 * Wraps tag 0x95 as a mapped binary TLV whose value must be exactly 5 bytes. create holds the only
 * length check. wrap first confirms the tag of a parsed primitive TLV and then routes its value
 * through create, so both paths reach the private constructor under the same rule.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Status of the different functions as seen from the terminal
 */
public class TagTerminalVerificationResults extends MappedBinaryTlv {

    public static int TAG = 0x95;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int FIXED_LENGTH = 5;

    private TagTerminalVerificationResults(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTerminalVerificationResults create(byte[] value) {
        // Any other length throws, including an empty array. A null array fails with a
        // NullPointerException on .length before the message is built.
        if (value.length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagTerminalVerificationResults(value);
    }

    public static TagTerminalVerificationResults wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Status of the different functions as seen from the terminal";
    }
}
