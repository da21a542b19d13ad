/*
 * Collects static conversions between strings and byte arrays in fixed charsets, hex and BCD
 * forms, plus regex filters that strip characters from strings. The charset methods turn
 * UnsupportedEncodingException into an unchecked RuntimeException, so callers need no checked
 * handling. The hex and BCD methods reject null explicitly, and decodeBCD builds on fromHex, which
 * delegates to ByteHelper.
 */
package io.mpos.specs.helper;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class EnDecodeHelper {

    /**
     * Each pattern matches the characters to delete; they are compiled once and reused by every
     * call.
     */
    private static final Pattern REGEX_NOT_ALPHABETIC = Pattern.compile("[^a-zA-Z]");
    private static final Pattern REGEX_NOT_ALPHANUMERIC = Pattern.compile("[^a-zA-Z0-9]");
    private static final Pattern REGEX_NOT_NUMERIC = Pattern.compile("[^0-9]");
    private static final Pattern REGEX_TRAILING_FS = Pattern.compile("[fF]*$");
    private static final Pattern REGEX_LEADING_ZEROS = Pattern.compile("^0*");

    public static String fromAscii(byte[] bytes) {
        String result = null;

        try {
            result = new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't decode array as 'US-ASCII'.", e);
        }

        return result;
    }

    public static byte[] toAscii(String string) {
        byte[] result = null;

        try {
            result = string.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't encode string as 'US-ASCII'.", e);
        }

        return result;
    }

    public static byte[] toUtf8(String string) {
        byte[] result = null;

        try {
            result = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't encode string as 'UTF-8'.", e);
        }

        return result;
    }

    public static String fromISOLatin1(byte[] bytes) {
        String result = null;

        try {
            result = new String(bytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't decode array as 'ISO-8850-1'.", e);
        }

        return result;
    }

    public static String fromHex(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("The array must not be null.");
        }
        return ByteHelper.toHexShortString(bytes);
    }

    public static byte[] toHex(String string) {
        if (string == null) {
            throw new IllegalArgumentException("The string must not be null.");
        }
        return ByteHelper.fromHexString(string);
    }

    /**
     * The text from fromHex is parsed as a base-10 number, so it must hold decimal digits only;
     * any letter in it, or more digits than a long can hold, makes Long.parseLong throw
     * NumberFormatException.
     */
    public static long decodeBCD(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("The array must not be null.");
        }
        return Long.parseLong(fromHex(bytes), 10);
    }

    public static byte[] toWindowsCP1252(String string) {
        byte[] result = null;

        try {
            result = string.getBytes("CP1252");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Couldn't encode string as 'CP1252'.", e);
        }

        return result;
    }

    public static String removeAllExceptAlphabetic(String source) {
        return REGEX_NOT_ALPHABETIC.matcher(source).replaceAll("");
    }

    /**
     * Only ASCII letters and digits survive, e.g. "AB-12 é" becomes "AB12"; a null source throws
     * NullPointerException from matcher.
     */
    public static String removeAllExceptAlphanumeric(String source) {
        return REGEX_NOT_ALPHANUMERIC.matcher(source).replaceAll("");
    }

    public static String removeAllExceptNumeric(String source) {
        return REGEX_NOT_NUMERIC.matcher(source).replaceAll("");
    }

    /**
     * Strips only the run of f or F at the very end, e.g. "5413FFFF" becomes "5413" and "F12F"
     * becomes "F12".
     */
    public static String removeTrailingFs(String source) {
        return REGEX_TRAILING_FS.matcher(source).replaceAll("");
    }

    public static String removeLeadingZeros(String source) {
        String result = "";

        // Null or empty input gives an empty string, while an all-zero string keeps one zero:
        // "000" becomes "0" and "00120" becomes "120".
        if (source != null && source.length() != 0) {
            String temp = REGEX_LEADING_ZEROS.matcher(source).replaceAll("");
            result = (temp.length() == 0) ? "0" : temp;
        }

        return result;
    }

}
