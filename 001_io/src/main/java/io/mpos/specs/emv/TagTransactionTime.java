/*
 * Holds the local transaction time under tag 0x9F21 as three bytes, one BCD pair each for hours,
 * minutes and seconds. A Date is formatted to an HHmmss string, which the string create checks for
 * six characters and converts with EnDecodeHelper.toHex. wrap takes the bytes of a parsed
 * PrimitiveTlv after its tag and length checks. getHH, getMM and getSS decode one byte each.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TagTransactionTime extends MappedNumericTlv {

	public static int TAG = 0x9F21;

	public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

	public static int FIXED_LENGTH = 3;

	/**
	 * HH is the 0 to 23 hour field, so a mid-afternoon time formats with a leading 15 rather than
	 * 03. SimpleDateFormat is not thread-safe, which is why create(Date) locks on this instance,
	 * and it uses the JVM default time zone.
	 */
	public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss"); 
	
	private TagTransactionTime(byte[] value) {
		super(TAG_BYTES, value);
	}

	@Override
	public String getDescription() {
		return "Local time that the transaction was authorised";
	}
	
	/*
	 * Construction
	 */
	public static TagTransactionTime create(Date time) {
		synchronized (TIME_FORMAT) {
			return create(TIME_FORMAT.format(time));
		}
	}
	
	public static TagTransactionTime create(String trxTime) {
		// Check length
		if (trxTime.length() != 6) {
			throw new IllegalArgumentException("The time string must have a length of 6");
		}
	
		return new TagTransactionTime(EnDecodeHelper.toHex(trxTime));
	}

	public static TagTransactionTime wrap(PrimitiveTlv primitiveTlv) {
		// Check if the primitiveTlv has really this tag
		if (! primitiveTlv.hasThisTag(TAG_BYTES))  {
			throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
		}
		
		// Check correct length
		if (! (primitiveTlv.getValue().length == FIXED_LENGTH)) {
			throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
		}

		return new TagTransactionTime(primitiveTlv.getValue());
	}

	public int getHH() {
		return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[0]});
	}
	
	public int getMM() {
		return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[1]});
	}

	public int getSS() {
		return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[2]});
	}
}
