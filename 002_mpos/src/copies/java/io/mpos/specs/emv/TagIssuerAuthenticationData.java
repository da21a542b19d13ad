/*
 * Maps a primitive TLV with tag 91 onto a binary wrapper holding issuer authentication bytes. Both
 * ways of building one share a single length rule: wrap checks the tag and then calls create, so
 * parsed data passes the same check as data built locally.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * 91
 *
 */
public class TagIssuerAuthenticationData extends MappedBinaryTlv {

    public static int TAG = 0x91;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static int MIN_LENGTH = 8;
    public static int MAX_LENGTH = 16;

    private TagIssuerAuthenticationData(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Data sent to the ICC for online issuer authentication";
    }

    public static TagIssuerAuthenticationData create(byte[] authData) {
        // Only the upper bound is checked here: 16 bytes passes and 17 throws, while a null array
        // fails with NullPointerException when its length is read.
        if (authData.length > MAX_LENGTH) {
            throw new IllegalArgumentException("The authData must not be longer than 16 bytes.");
        }

        return new TagIssuerAuthenticationData(authData);
    }

    public static TagIssuerAuthenticationData wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(primitiveTlv.getValue());
    }

}
