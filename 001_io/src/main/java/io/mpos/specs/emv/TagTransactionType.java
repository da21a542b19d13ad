/*
 * Holds the transaction type under tag 0x9C as one byte carrying two numeric digits, with purchase
 * "00" and refund "20" as the named codes. create limits input to two characters and encodes it
 * into FIXED_LENGTH_BYTES bytes. wrap adopts the one-byte value of a parsed PrimitiveTlv.
 * isPurchase and isRefund compare the hex text of the stored byte with these constants.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class TagTransactionType extends MappedNumericTlv {

	public static int TAG = 0x9C;

	public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

	/**
	 * One byte holds two digits, so the limits differ: "20" becomes the single byte 0x20.
	 */
	public static int FIXED_LENGTH_BYTES = 1;
	public static int FIXED_LENGTH_DIGITS = 2;

	public static final String TYPE_PURCHASE = "00";
	public static final String TYPE_REFUND = "20";

	private TagTransactionType(byte[] value) {
		super(TAG_BYTES, value);
	}

	@Override
	public String getDescription() {
		return "Indicates the type of financial transaction, represented by the first two digits of the ISO 8583:1987 Processing Code. The actual values to be used for the Transaction Type data element are defined by the relevant payment system";
	}
	
	/*
	 * Construction
	 */
	public static TagTransactionType create(String trxType) {
		// Check length
		if (trxType.length() > FIXED_LENGTH_DIGITS) {
			throw new IllegalArgumentException(
					"Only two digits allowed in transactionType");
		}

		byte[] value = MappedNumericTlv.encodeValueFixedLength(trxType,
				FIXED_LENGTH_BYTES);
		return new TagTransactionType(value);
	}

	public static TagTransactionType wrap(PrimitiveTlv primitiveTlv) {
		// Check if the primitiveTlv has really this tag
		if (! primitiveTlv.hasThisTag(TAG_BYTES))  {
			throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
		}
		
		// Check correct length
		if (! (primitiveTlv.getValue().length == FIXED_LENGTH_BYTES)) {
			throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH_BYTES);
		}

		return new TagTransactionType(primitiveTlv.getValue());
	}

	public boolean isPurchase() {
		// This compares strings, so it matches only when fromHex renders the stored byte as
		// exactly the two characters of TYPE_PURCHASE. Any other type code makes both this method
		// and isRefund return false.
		return EnDecodeHelper.fromHex(this.getValue()).equals(TYPE_PURCHASE);
	}
	
	public boolean isRefund() {
		return EnDecodeHelper.fromHex(this.getValue()).equals(TYPE_REFUND);
	}
}
