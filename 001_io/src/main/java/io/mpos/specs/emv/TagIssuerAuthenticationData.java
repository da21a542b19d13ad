/*
 * Wraps tag 0x91 as a mapped binary TLV whose value may be at most 16 bytes. create applies that
 * upper limit. wrap first checks the tag of a parsed primitive TLV and then sends its value
 * through create, so both paths share the check before the private constructor runs.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Data sent to the ICC for online issuer authentication
 */
public class TagIssuerAuthenticationData extends MappedBinaryTlv {
    
    public static int TAG = 0x91;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int MIN_LENGTH = 8;
    public static int MAX_LENGTH = 16;

    private TagIssuerAuthenticationData(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagIssuerAuthenticationData create(byte[] value) {
        // Only the upper bound is tested: 16 bytes passes and 17 throws, while shorter values down
        // to an empty array are accepted.
        if (value.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The authData must not be longer than 16 bytes.");
        }

        return new TagIssuerAuthenticationData(value);
    }

    public static TagIssuerAuthenticationData wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Data sent to the ICC for online issuer authentication";
    }

}
