/*
 * Builds the authorised-amount TLV from an amount string. The string is sanitized by
 * removeAllExceptNumeric and then encoded at a fixed value length of 6. The private constructor
 * leaves of as the only way to create one.
 */
package io.mpos.accessories.vipa.tlv.transaction;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public final class AuthorisedAmountTlv extends MappedNumericTlv {
    private static int tagValue = 0x00DFDF17;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagValue);
    private static int length = 6;


    @Override
    public final String getDescription() { return "Authorised amount of the transaction (excluding adjustments)"; }

    private AuthorisedAmountTlv(byte[] value) {
        super(tag, value);
    }

    public static AuthorisedAmountTlv of(String authorisedAmount) {
        String sanitized = EnDecodeHelper.removeAllExceptNumeric(authorisedAmount);
        // The value is encoded from the sanitized string rather than from the caller's raw input.
        byte[] value = encodeValueFixedLength(sanitized, length);
        return new AuthorisedAmountTlv(value);
    }
}
