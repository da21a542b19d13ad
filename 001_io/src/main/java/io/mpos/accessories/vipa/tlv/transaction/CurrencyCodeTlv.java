/*
 * Builds the transaction currency-code TLV by encoding the given code string at a fixed value
 * length of 2. The private constructor leaves of as the only way to create one.
 */
package io.mpos.accessories.vipa.tlv.transaction;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class CurrencyCodeTlv extends MappedNumericTlv {
    private static int tagValue = 0x00DFDF24;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagValue);
    private static int length = 2;


    @Override
    public final String getDescription() { return "Indicates the currency code of the transaction according to ISO 4217"; }

    private CurrencyCodeTlv(byte[] value) {
        super(tag, value);
    }

    public static CurrencyCodeTlv of(String currencyCode) {
        // Unlike the amount TLV, the input is passed to the encoder without any filtering.
        byte[] value = encodeValueFixedLength(currencyCode, length);
        return new CurrencyCodeTlv(value);
    }
}
