/*
 * Base for tags whose digits are packed two per byte, with spare nibbles set to F. Both
 * constructors set the compressed numeric data type, so internalToString takes that branch when
 * rendering the value.
 */
package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.helper.EnDecodeHelper;

import java.util.Arrays;

public abstract class MappedCompressedNumericTlv extends AbstractMappedPrimitiveTlv {

    protected MappedCompressedNumericTlv(byte classOfTag, int number, byte[] value) {
        super(classOfTag, number, value);
        this.dataType = DATA_TYPE_NUMERIC_COMPRESSED;
    }

    protected MappedCompressedNumericTlv(byte[] tag, byte[] value) {
        super(tag, value);
        this.dataType = DATA_TYPE_NUMERIC_COMPRESSED;
    }

    /**
     * Pads an odd digit count with F, then left-aligns the packed bytes in a buffer prefilled with
     * 0xFF. For example, "12345" with len 4 gives 12 34 5F FF, and output longer than len throws.
     */
    protected static byte[] encodeValueFixedLength(String numericString, int len){
        byte[] buf = new byte[len];
        Arrays.fill(buf, (byte)0xFF);

        if (numericString.length() % 2 != 0) {
            numericString = numericString + "F";
        }

        byte[] byteArray = io.mpos.specs.helper.EnDecodeHelper.toHex(numericString);
        if (byteArray.length > len) {
            throw new IllegalArgumentException("The length of the data must not be larger than 'len'.");
        }

        System.arraycopy(byteArray, 0, buf, 0, byteArray.length);

        return buf;
    }

    /**
     * Uses the same F padding but with no fixed size, so "123" yields the two bytes 12 3F.
     */
    protected static byte[] encodeValueVariableLength(String numericString) {
        if (numericString.length() % 2 != 0) {
            numericString = numericString + "F";
        }

        return EnDecodeHelper.toHex(numericString);
    }
}
