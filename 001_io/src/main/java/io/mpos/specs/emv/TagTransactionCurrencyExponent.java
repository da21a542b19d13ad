/*
 * Holds the transaction currency exponent, a single-digit numeric TLV under tag 0x5F36 stored in
 * one byte. create limits the input to one character and then encodes it into FIXED_LENGTH_BYTES
 * bytes. wrap takes the value of a parsed PrimitiveTlv once its tag and byte length match.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTransactionCurrencyExponent extends MappedNumericTlv {

	public static int TAG = 0x5F36;

	public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

	/**
	 * Byte length and digit count are kept as separate constants: wrap checks the byte count,
	 * create checks the character count.
	 */
	public static int FIXED_LENGTH_BYTES = 1;
	public static int FIXED_LENGTH_DIGITS = 1;

	private TagTransactionCurrencyExponent(byte[] value) {
		super(TAG_BYTES, value);
	}

	@Override
	public String getDescription() {
		return "Indicates the implied position of the decimal point from the right of the transaction amount represented according to ISO 4217";
	}
	
	/*
	 * Construction
	 */
	public static TagTransactionCurrencyExponent create(String trxCurrencyExponent) {
		// Check length
		if (trxCurrencyExponent.length() > FIXED_LENGTH_DIGITS) {
			throw new IllegalArgumentException(
					"Only one digit allowed in currencyExponent");
		}

		byte[] value = MappedNumericTlv.encodeValueFixedLength(trxCurrencyExponent,
				FIXED_LENGTH_BYTES);
		return new TagTransactionCurrencyExponent(value);
	}

	public static TagTransactionCurrencyExponent wrap(PrimitiveTlv primitiveTlv) {
		// Check if the primitiveTlv has really this tag
		if (! primitiveTlv.hasThisTag(TAG_BYTES))  {
			throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
		}
		
		// Check correct length
		if (! (primitiveTlv.getValue().length == FIXED_LENGTH_BYTES)) {
			throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH_BYTES);
		}

		return new TagTransactionCurrencyExponent(primitiveTlv.getValue());
	}
	
}
