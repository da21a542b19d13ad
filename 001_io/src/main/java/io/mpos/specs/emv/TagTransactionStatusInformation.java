/*
 * Holds the transaction status information under tag 0x9B as a two-byte binary TLV, treated as raw
 * bytes rather than digits. create accepts a caller's array of exactly FIXED_LENGTH bytes. wrap
 * checks the tag and length of a parsed PrimitiveTlv and then hands its value to create, so both
 * paths meet the same length rule.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTransactionStatusInformation extends MappedBinaryTlv {

	public static int TAG = 0x9B;

	public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

	public static int FIXED_LENGTH = 2;

	private TagTransactionStatusInformation(byte[] value) {
		super(TAG_BYTES, value);
	}

	@Override
	public String getDescription() {
		return "Indicates the functions performed in a transaction";
	}
	
	/*
	 * Construction
	 */
	public static TagTransactionStatusInformation create(byte[] transactionStatusInformation) {
		// Check length
		if (!(transactionStatusInformation.length == FIXED_LENGTH)) {
			throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
		}
		
		return new TagTransactionStatusInformation(transactionStatusInformation);
	}

	public static TagTransactionStatusInformation wrap(PrimitiveTlv primitiveTlv) {
		// Check if the primitiveTlv has really this tag
		if (! primitiveTlv.hasThisTag(TAG_BYTES))  {
			throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
		}
		
		// Check correct length
		if (! (primitiveTlv.getValue().length == FIXED_LENGTH)) {
			throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
		}

		return TagTransactionStatusInformation.create(primitiveTlv.getValue());
	}

}
