package io.mpos.specs.helper;

/**
 * Static helpers that convert between integers, bytes and hex strings.
 */
public class ByteHelper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @return The two hex digits of the byte, e.g. "9F".
     */
    public static String toHexString(byte value) {
        return new String(new char[] {HEX_DIGITS[(value >> 4) & 0x0F], HEX_DIGITS[value & 0x0F]});
    }

    /**
     * @return The value as hex digits without leading zeros, e.g. "1F4" for 500.
     */
    public static String toHexString(int value) {
        return Integer.toHexString(value).toUpperCase();
    }

    /**
     * @return The bytes as hex digits separated by spaces, e.g. "9F 02 06", or "null".
     */
    public static String toHexString(byte[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(array.length * 3);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(toHexString(array[i]));
        }
        return builder.toString();
    }

    /**
     * @return The bytes as hex digits without separators, e.g. "9F0206", or "null".
     */
    public static String toHexShortString(byte[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(array.length * 2);
        for (byte b : array) {
            builder.append(toHexString(b));
        }
        return builder.toString();
    }

    /**
     * Parses hex digits ("9F0206"; whitespace and ":" separators allowed, as in "30:38") into bytes.
     */
    public static byte[] fromHexString(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("The hex string must not be null.");
        }
        String digits = hex.replaceAll("[\\s:]", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("The hex string must have an even number of digits.");
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * The big-endian bytes of the value without leading zero bytes, e.g. 0x9F02 gives 9F 02.
     * Zero gives a single 00 byte.
     */
    public static byte[] intToStrippedByteArray(int value) {
        byte[] full = intTo32BitArray(value);
        int start = 0;
        while (start < full.length - 1 && full[start] == 0) {
            start++;
        }
        byte[] result = new byte[full.length - start];
        System.arraycopy(full, start, result, 0, result.length);
        return result;
    }

    /**
     * The four big-endian bytes of the value.
     */
    public static byte[] intTo32BitArray(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Packs the decimal digits of the value two per byte, right-aligned and zero-filled in len
     * bytes, e.g. 1234 with len 4 gives 00 00 12 34.
     */
    public static byte[] intToBCD(int value, int len) {
        if (value < 0) {
            throw new IllegalArgumentException("The value must not be negative.");
        }
        byte[] result = new byte[len];
        int rest = value;
        for (int i = len - 1; i >= 0; i--) {
            int low = rest % 10;
            rest /= 10;
            int high = rest % 10;
            rest /= 10;
            result[i] = (byte) ((high << 4) | low);
        }
        if (rest != 0) {
            throw new IllegalArgumentException("The value does not fit into " + len + " bytes.");
        }
        return result;
    }

    /**
     * @return The byte read as unsigned, 0 to 255.
     */
    public static int signedByteToUnsigned(byte value) {
        return value & 0xFF;
    }

    /**
     * @return The index of the first occurrence of pattern in buffer at or after fromIndex, or -1.
     */
    public static int find(byte[] buffer, byte[] pattern, int fromIndex) {
        outer:
        for (int i = Math.max(fromIndex, 0); i <= buffer.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (buffer[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * @return The index of the first occurrence of value in buffer at or after fromIndex, or -1.
     */
    public static int find(byte[] buffer, byte value, int fromIndex) {
        return find(buffer, new byte[] {value}, fromIndex);
    }
}
