package io.mpos.specs.helper;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * Utility class with functions to transform between different string/array encodings and various helper
 * methods.
 *
 */
public class EnDecodeHelper {

	/*
	* Regex patterns
	*/
	private static final Pattern REGEX_NOT_ALPHABETIC = Pattern.compile("[^a-zA-Z]");
	private static final Pattern REGEX_NOT_ALPHANUMERIC = Pattern.compile("[^a-zA-Z0-9]");
	private static final Pattern REGEX_NOT_NUMERIC = Pattern.compile("[^0-9]");
	private static final Pattern REGEX_TRAILING_FS = Pattern.compile("[fF]*$");
	private static final Pattern REGEX_LEADING_ZEROS = Pattern.compile("^0*");

	/**
	 * Decodes an ASCII byte array into a String.
	 * 
	 * @param bytes
	 *            A byte array with ASCII values.
	 * @return The ASCII-decoded string.
	 */
	public static String fromAscii(byte[] bytes) {
		// Every Java platform must support US-ASCII, so this catch cannot fire in practice. Bytes
		// above 0x7F decode to the replacement character, not to an exception.
		try {
			return new String(bytes, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't decode array as 'US-ASCII'.", e);
		}
	}

	/**
	 * Encodes a String into a byte array with ASCII values.
	 * 
	 * @param string
	 *            The string to encode. Must not be null.
	 * @return The byte array with ASCII values.
	 */
	public static byte[] toAscii(String string) {
		try {
			// Characters outside ASCII are replaced with '?', so the encoding loses data for
			// non-ASCII input.
			return string.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't encode string as 'US-ASCII'.", e);
		}
	}

	/**
	 * Encodes a String into a byte array with UTF-8 encoding.
	 * 
	 * @param string
	 *            The string to encode. Must not be null.
	 * @return The byte array with UTF-8 encoding.
	 */
	public static byte[] toUtf8(String string) {
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't encode string as 'UTF-8'.", e);
		}
	}

	/**
	 * Encodes a string as byte array with ISO-8859-1 (ISO Latin Alphabet No. 1) encoding.
	 *
	 * @param string
	 *            The string to encode.
	 * @return The resulting byte array.
	 */
	public static byte[] toISOLatin1(String string) {
		try {
			return string.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't encode string as 'ISO-8850-1'.", e);
		}
	}

	/**
	 * Decodes a byte array with ISO-8859-1 (ISO Latin Alphabet No. 1) encoding into a String.
	 *
	 * @param bytes
	 *            The byte array with ISO Latin Alphabet.
	 * @return The decoded string.
	 */
	public static String fromISOLatin1(byte[] bytes) {
		try {
			// Each byte maps to exactly one char, so any byte array survives a round trip through
			// toISOLatin1.
			return new String(bytes, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't decode array as 'ISO-8850-1'.", e);
		}
	}

	/**
	 * Decodes a byte array to a hex String representation. I.e. bytes {0, 1, 2, 3} will be translated to "00010203".
	 *
	 * @param bytes
	 *            An array of bytes to translate into a hex representation. Must not be null.
	 * @return A hex representation of the bytes.
	 */
	public static String fromHex(byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("The array must not be null.");
		}
		return ByteHelper.toHexShortString(bytes);
	}

	/**
	 * Decodes a byte array into a String using "UTF-8" encoding.
	 *
	 * @param bytes
	 *            An array of bytes to translate into a valid UTF-8 String.
	 * @return A String representation of the bytes.
	 */
	public static String fromUtf8(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't decode array as 'UTF-8'.", e);
		}
	}

	/**
	 * Decodes a byte array into a String using "UTF-16" encoding.
	 *
	 * @param bytes
	 *            An array of bytes to translate into a valid UTF-16 String.
	 * @return A String representation of the bytes.
	 */
	public static String fromUtf16Unicode(byte[] bytes) {
		try {
			// A leading byte order mark selects the byte order; without one, big-endian is
			// assumed.
			return new String(bytes, "UTF-16");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't decode array as 'UTF-16'.", e);
		}
	}

	/**
	 * Translates a hex string to a {@code byte[]} array.
	 *
	 * @param hex
	 *            A String containing a hex representation. Must not be null.
	 * @return The resulting byte array.
	 */
	public static byte[] toHex(String hex) {
		if (hex == null) {
			throw new IllegalArgumentException("The string must not be null.");
		}

		return ByteHelper.fromHexString(hex);
	}

	/**
	 * Decodes the given array from binary-coded decimal to a {@code long} and returns a long representation of the
	 * array: i.e. byte[] {1, 2, 3} (0x01, 0x02, 0x03) will be 10203.
	 *
	 * @param bcd
	 *            A byte array encoded as binary-coded decimal.
	 * @return The long representation of the BCD byte array.
	 */
	public static long decodeBCD(byte[] bcd) {
		if (bcd == null) {
			throw new IllegalArgumentException("The array must not be null.");
		}

		// The hex digits are read as decimal, so each nibble must be 0-9. For example, {0x00,
		// 0x45} gives "0045" and then 45. A nibble of A-F, such as F padding, makes parseLong
		// throw NumberFormatException, as does a value beyond Long.MAX_VALUE.
		return Long.parseLong(fromHex(bcd), 10);
	}

	/**
	 * Encodes a String into a byte array with Windows-1252 encoding (CP1252).
	 * 
	 * @param string
	 *            The string to encode.
	 * @return The resulting byte array.
	 */
	public static byte[] toWindowsCP1252(String string) {
		try {
			// CP1252 is not among the charsets every Java platform must provide, so unlike the
			// others this exception can be thrown.
			return string.getBytes("CP1252");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't encode string as 'CP1252'.", e);
		}
	}

	/**
	 * Removes any non-alphabetic character (!= [a-zA-Z]) from the provided string.
	 * 
	 * @param string
	 *            The string to sanitize.
	 * @return The sanitized alphabetic string.
	 */
	public static String removeAllExceptAlphabetic(String string) {
		// Only ASCII letters are kept, so accented letters are removed as well. A null string
		// throws NullPointerException.
		return REGEX_NOT_ALPHABETIC.matcher(string).replaceAll("");
	}

	/**
	 * Removes any non-alphanumeric character (!= [a-zA-Z0-9]) from the provided string.
	 *
	 * @param string
	 *            The string to sanitize.
	 * @return The sanitized alphanumeric string.
	 */
	public static String removeAllExceptAlphanumeric(String string) {
		return REGEX_NOT_ALPHANUMERIC.matcher(string).replaceAll("");
	}

	/**
	 * Removes any non-numeric character (!= [0-9]) from the provided string.
	 *
	 * @param string
	 *            The string to sanitize.
	 * @return The sanitized numeric string.
	 */
	public static String removeAllExceptNumeric(String string) {
		return REGEX_NOT_NUMERIC.matcher(string).replaceAll("");
	}

	/**
	 * Removes all trailing F's (upper or lower case) from the given string. If just a sequence of F's is given, it will be replaced with an empty string.
	 * Trailing F's are i.e. used to left-align BCD-formatted values like numerics.
	 *
	 * @param string A string that might have some F's trailing. Examples: {@code 123FF}, {@code ABCD} or {@code ffFf}
	 * @return The trimmed string, i.e. for the above examples {@code 123}, {@code ABCD} and {@code ''}
	 */
	public static String removeTrailingFs(String string) {
		// Hex digit data ending in F loses that digit too. For example, "ABCF" becomes "ABC".
		return REGEX_TRAILING_FS.matcher(string).replaceAll("");
	}

	/**
	 * Removes all leading zeros of the given string. If the string just consists of zeros, it will be replaced by
	 * a single "0" character.
	 *
	 * @param string A string that may contain leading zeros.
	 * @return The cropped string.
	 */
	public static String removeLeadingZeros(String string) {
		if (string == null || string.length() == 0) {
			return "";
		}
		// With "0001", the match removes "000" and leaves "1".
		String croppedString = REGEX_LEADING_ZEROS.matcher(string).replaceAll("");
		// An all-zero input such as "000" becomes empty, so it is mapped to "0" to keep a numeric
		// value.
		if (croppedString.length() == 0) {
			croppedString = "0";
		}
		return croppedString;
	}
}
