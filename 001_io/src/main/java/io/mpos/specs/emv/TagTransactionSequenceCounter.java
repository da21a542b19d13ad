/*
 * Holds the terminal's transaction sequence counter under tag 0x9F41 as a numeric TLV of two to
 * four bytes. Values arriving through wrap pass through the private byte-array create, which
 * enforces MIN_LENGTH and MAX_LENGTH. The Integer create instead builds a four-byte BCD value
 * itself and calls the constructor directly. getSequenceCounterValue reads the number back through
 * the inherited decodeValue.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagTransactionSequenceCounter extends MappedNumericTlv {

	public static int TAG = 0x9F41;

	public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

	public static int MIN_LENGTH = 2;
	public static int MAX_LENGTH = 4;

	private TagTransactionSequenceCounter(byte[] value) {
		super(TAG_BYTES, value);
	}

	@Override
	public String getDescription() {
		return "Counter maintained by the terminal that is incremented by one for each transaction";
	}
	
	/*
	 * Construction
	 */
	private static TagTransactionSequenceCounter create(byte[] counterValue) {
		// Check length
		if (counterValue.length < MIN_LENGTH) {
			throw new IllegalArgumentException("The counterValue must be at least 2 bytes long.");
		}

		if (counterValue.length > MAX_LENGTH) {
			throw new IllegalArgumentException(
					"The counterValue must not be longer than 4 bytes.");
		}

		return new TagTransactionSequenceCounter(counterValue);
	}

	public static TagTransactionSequenceCounter create(Integer counterValueInteger) {
		// Always use 4 bytes
		byte[] counterValueHexBytes = ByteHelper.intToBCD(counterValueInteger, 4);
		return new TagTransactionSequenceCounter(counterValueHexBytes);
	}
	
	public static TagTransactionSequenceCounter wrap(PrimitiveTlv primitiveTlv) {
		// Check if the primitiveTlv has really this tag
		if (! primitiveTlv.hasThisTag(TAG_BYTES))  {
			throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
		}
		
		return create(primitiveTlv.getValue());
	}

	public long getSequenceCounterValue() {
		return this.decodeValue();
	}

}
