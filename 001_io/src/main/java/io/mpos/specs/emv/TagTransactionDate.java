/*
 * Holds the local transaction date under tag 0x9A as three bytes, one BCD pair each for year,
 * month and day. A Date is formatted to a yyMMdd string, which the string create checks for six
 * characters and converts with EnDecodeHelper.toHex. wrap instead takes the raw bytes of a parsed
 * PrimitiveTlv. getYY, getMM and getDD each decode one byte on its own.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TagTransactionDate extends MappedNumericTlv {

	public static int TAG = 0x9A;

	public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

	public static int FIXED_LENGTH = 3;

	/**
	 * SimpleDateFormat is not thread-safe, so create(Date) formats inside a block synchronized on
	 * this shared instance; it formats in the JVM default time zone.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd"); 
	
	private TagTransactionDate(byte[] value) {
		super(TAG_BYTES, value);
	}

	@Override
	public String getDescription() {
		return "Local date that the transaction was authorised";
	}
	
	/*
	 * Construction
	 */
	public static TagTransactionDate create(Date date) {
		synchronized (DATE_FORMAT) {
			return create(DATE_FORMAT.format(date));
		}
	}
	
	public static TagTransactionDate create(String trxDate) {
		// Check length
		if (trxDate.length() != 6) {
			throw new IllegalArgumentException("The date string must have a length of 6");
		}
	
		return new TagTransactionDate(EnDecodeHelper.toHex(trxDate));
	}

	public static TagTransactionDate wrap(PrimitiveTlv primitiveTlv) {
		// Check if the primitiveTlv has really this tag
		if (! primitiveTlv.hasThisTag(TAG_BYTES))  {
			throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
		}
		
		// Check correct length
		if (! (primitiveTlv.getValue().length == FIXED_LENGTH)) {
			throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
		}

		return new TagTransactionDate(primitiveTlv.getValue());
	}

	public int getYY() {
		// Only the first byte is decoded, so a year byte 0x09 gives 9 rather than a four-digit
		// year.
		return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[0]});
	}
	
	public int getMM() {
		return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[1]});
	}

	public int getDD() {
		return (int) EnDecodeHelper.decodeBCD(new byte[]{this.value[2]});
	}
	
}
