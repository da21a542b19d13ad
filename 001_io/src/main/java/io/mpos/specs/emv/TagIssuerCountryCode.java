/*
 * Wraps tag 0x5F28 as a mapped numeric TLV and builds it only through wrap from a parsed primitive
 * TLV. wrap checks the tag first and then requires a value of exactly 2 bytes before calling the
 * private constructor. Unlike most tag classes here, its constants are final.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Country code of the card issuer
 *
 */
public class TagIssuerCountryCode extends MappedNumericTlv {
    
    public static final int TAG = 0x5F28;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public static final int FIXED_LENGTH = 2;

    private TagIssuerCountryCode(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagIssuerCountryCode wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        // A value of 1 or 3 bytes throws here. Only the length is checked, not the digits it
        // holds.
        if (tlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagIssuerCountryCode(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Indicates the country code of the transaction according to ISO 4217";
    }
}
