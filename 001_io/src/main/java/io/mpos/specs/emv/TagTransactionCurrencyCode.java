/*
 * Holds the EMV transaction currency code as a two-byte numeric TLV under tag 0x5F2A, with its
 * value set only through the private constructor. create encodes a caller's code string to
 * FIXED_LENGTH bytes. wrap instead adopts the value of an already parsed PrimitiveTlv after
 * checking its tag and length.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTransactionCurrencyCode extends MappedNumericTlv {

	public static int TAG = 0x5F2A;

	/**
	 * TAG must stay declared above this line, because static initializers run in textual order and
	 * TAG_BYTES is derived from it.
	 */
	public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

	public static int FIXED_LENGTH = 2;

	private TagTransactionCurrencyCode(byte[] value) {
		super(TAG_BYTES, value);
	}

	@Override
	public String getDescription() {
		return "Indicates the currency code of the transaction according to ISO 4217";
	}
	
	/*
	 * Construction
	 */
	public static TagTransactionCurrencyCode create(String trxCurrencyCode) {
		byte[] value = MappedNumericTlv.encodeValueFixedLength(trxCurrencyCode,
				FIXED_LENGTH);
		return new TagTransactionCurrencyCode(value);
	}

	public static TagTransactionCurrencyCode wrap(PrimitiveTlv primitiveTlv) {
		// Check if the primitiveTlv has really this tag
		if (! primitiveTlv.hasThisTag(TAG_BYTES))  {
			throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
		}
		
		// Check correct length
		if (! (primitiveTlv.getValue().length == FIXED_LENGTH)) {
			throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
		}

		return new TagTransactionCurrencyCode(primitiveTlv.getValue());
	}

}
