/*
 * Base for numeric tags whose packed digits sit at the end of a fixed-size value. The constructors
 * set the numeric data type used by internalToString, and decodeValue reads the bytes as BCD.
 */
package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.helper.EnDecodeHelper;

import java.util.Arrays;

public abstract class MappedNumericTlv extends AbstractMappedPrimitiveTlv {

    protected MappedNumericTlv(byte classOfTag, int number, byte[] value) {
        super(classOfTag, number, value);
        this.dataType = DATA_TYPE_NUMERIC;
    }

    protected MappedNumericTlv(byte[] tag, byte[] value) {
        super(tag, value);
        this.dataType = DATA_TYPE_NUMERIC;
    }

    /**
     * Copies the packed digits to the tail of a zero-filled buffer, so "1234" with len 6 gives 00
     * 00 00 00 12 34. More bytes than len throws.
     */
    protected static byte[] encodeValueFixedLength(String numericString, int len){
        byte[] buf = new byte[len];
        Arrays.fill(buf, (byte)0);

        byte[] byteArray = EnDecodeHelper.toHex(numericString);
        if(byteArray.length > len) {
            throw new IllegalArgumentException("The length of the data must not be larger than 'len'.");
        }
        System.arraycopy(byteArray, 0, buf, buf.length-byteArray.length, byteArray.length);

        return buf;
    }

    public long decodeValue() {
        return EnDecodeHelper.decodeBCD(getValue());
    }
}
