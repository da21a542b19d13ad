/*
 * Represents tag 5F24 as three bytes holding a YYMMDD date, two digits per byte. create(Date)
 * formats the date with the shared pattern and hands the result to create(String). wrap instead
 * checks the tag and the three-byte length, and the getters decode each byte back into a number.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TagApplicationExpiryDate extends MappedNumericTlv {

    public static int TAG = 0x5F24;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    public static int FIXED_LENGTH = 3;

    /**
     * SimpleDateFormat is not thread-safe, so create(Date) locks on this shared instance while
     * formatting.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");

    private TagApplicationExpiryDate(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Date after which application expires";
    }

    public static TagApplicationExpiryDate create(Date date) {
        String dateString;
        synchronized (DATE_FORMAT) {
            dateString = DATE_FORMAT.format(date);
        }
        return create(dateString);
    }

    public static TagApplicationExpiryDate create(String dateString) {
        // Only the length is checked here, not whether the characters are digits. Six characters
        // pack into the three bytes that FIXED_LENGTH and the getters rely on.
        if (dateString.length() != 6) {
            throw new IllegalArgumentException("The date string must have a length of 6");
        }
        return new TagApplicationExpiryDate(EnDecodeHelper.toHex(dateString));
    }

    public static TagApplicationExpiryDate wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        } else if (primitiveTlv.getValue().length != FIXED_LENGTH) {
            throw new IllegalArgumentException("The value must have a length of: " + FIXED_LENGTH);
        }
        return new TagApplicationExpiryDate(primitiveTlv.getValue());
    }

    /**
     * Each part is padded back to two digits, so the bytes 25 03 07 give "250307" rather than
     * "2537".
     */
    public String getExpiryDate() {
        return String.format("%02d", getYY()) +
               String.format("%02d", getMM()) +
               String.format("%02d", getDD());
    }

    /**
     * Reads the inherited value array by index. A value shorter than three bytes makes getMM or
     * getDD throw ArrayIndexOutOfBoundsException; values from wrap always have three bytes.
     */
    public int getYY() {
        return (int)io.mpos.specs.helper.EnDecodeHelper.decodeBCD(new byte[]{value[0]});
    }

    public int getMM() {
        return (int)io.mpos.specs.helper.EnDecodeHelper.decodeBCD(new byte[]{value[1]});
    }

    public int getDD() {
        return (int)io.mpos.specs.helper.EnDecodeHelper.decodeBCD(new byte[]{value[2]});
    }
}
