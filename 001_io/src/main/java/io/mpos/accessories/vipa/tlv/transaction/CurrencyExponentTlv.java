/*
 * Builds the currency-exponent TLV from a one-character string, encoded at a fixed value length of
 * 1. The private constructor leaves of as the only way to create one.
 */
package io.mpos.accessories.vipa.tlv.transaction;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class CurrencyExponentTlv extends MappedNumericTlv {
    private static int tagValue = 0x00DFDF1C;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagValue);
    private static int length = 1;
    private static int maxDigits = 1;

    @Override
    public final String getDescription() { return "Indicates the implied position of the decimal point from the right of the transaction amount represented according to ISO 4217"; }

    private CurrencyExponentTlv(byte[] value) {
        super(tag, value);
    }


    public static CurrencyExponentTlv of(String exponent) {
        // Rejects anything longer than one character before encoding. For example, "2" passes,
        // while "10" throws IllegalArgumentException.
        if (exponent.length() > maxDigits) {
            throw new IllegalArgumentException("Only one digit allowed in currencyExponent");
        }
        byte[] value = encodeValueFixedLength(exponent, length);
        return new CurrencyExponentTlv(value);
    }
}
