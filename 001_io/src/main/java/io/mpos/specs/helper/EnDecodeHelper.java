package io.mpos.specs.helper;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that convert between strings and bytes in fixed charsets and filter characters
 * out of terminal data.
 */
public class EnDecodeHelper {

	private static final Pattern REGEX_NOT_ALPHABETIC = Pattern.compile("[^a-zA-Z]");

	private static final Pattern REGEX_NOT_ALPHANUMERIC = Pattern.compile("[^a-zA-Z0-9]");

	private static final Pattern REGEX_NOT_NUMERIC = Pattern.compile("[^0-9]");

	private static final Pattern REGEX_TRAILING_FS = Pattern.compile("[fF]*$");

	private static final Pattern REGEX_LEADING_ZEROS = Pattern.compile("^0*");

	public static String fromAscii(byte[] array) {
		try {
			return new String(array, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// US-ASCII is a charset every Java platform must support, so this branch only
			// satisfies the checked exception.
			throw new RuntimeException("Couldn't decode array as 'US-ASCII'.", e);
		}
	}

	public static byte[] toAscii(String string) {
		try {
			return string.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't encode string as 'US-ASCII'.", e);
		}
	}
	
	public static byte[] toUtf8(String string) {
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't encode string as 'UTF-8'.", e);
		}
	}

	public static String fromISOLatin1(byte[] array) {
		try {
			return new String(array, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't decode array as 'ISO-8850-1'.", e);
		}
	}

	public static String fromHex(byte[] array) {
		if (array == null) {
			throw new IllegalArgumentException("The array must not be null.");
		}
		return ByteHelper.toHexShortString(array);
	}

	public static byte[] toHex(String string) {
		if (string == null) {
			throw new IllegalArgumentException("The string must not be null.");
		}
		return ByteHelper.fromHexString(string);
	}

	public static long decodeBCD(byte[] array) {
		if (array == null) {
			throw new IllegalArgumentException("The array must not be null.");
		}
		String hexString = fromHex(array);
		// Parsed in base 10 because packed BCD nibbles read as hex digits are the decimal digits,
		// e.g. {0x12, 0x34} gives "1234" and then 1234. A nibble above 9, an empty array or more
		// than 18 digits makes parseLong throw NumberFormatException.
		return Long.parseLong(hexString, 10);
	}

	public static byte[] toWindowsCP1252(String string) {
		try {
			return string.getBytes("CP1252");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Couldn't encode string as 'CP1252'.", e);
		}
	}

	/**
	 * Removes all but alphabetic characters from the input string, e.g. separators and padding
	 * spaces in a cardholder name.
	 */
	public static String removeAllExceptAlphabetic(String string) {
		Matcher matcher = REGEX_NOT_ALPHABETIC.matcher(string);
		return matcher.replaceAll("");
	}
	
	/**
	 * Removes all but alphanumeric characters from the input string, e.g. separators and padding
	 * spaces in a cardholder name.
	 */
	public static String removeAllExceptAlphanumeric(String string) {
		Matcher matcher = REGEX_NOT_ALPHANUMERIC.matcher(string);
		return matcher.replaceAll("");
	}
	
	/**
	 * Removes all but numeric characters from the input string. An input amount looks like
	 * that: "S00000000FFF" thus having illegal characters in it.
	 */
	public static String removeAllExceptNumeric(String string) {
		// For the example above, "S00000000FFF" gives "00000000".
		Matcher matcher = REGEX_NOT_NUMERIC.matcher(string);
		return matcher.replaceAll("");
	}
	
	/**
	 * Some data coming from terminals is padded with <code>F</code>s at the end of it.
	 *
	 * So any occurence of F or f at the end of the string is removed and then returned.
	 */
	public static String removeTrailingFs(String string) {
		Matcher matcher = REGEX_TRAILING_FS.matcher(string);
		// The pattern is anchored at the end, so "1234FFF" gives "1234", while Fs inside the
		// string are kept.
		return matcher.replaceAll(""); 
	}

	/**
	 * Removes all leading "0" from the input string.
	 * 
	 * @param number
	 *            an amount.
	 * @return the number without leading 0's, "0" if only zeros were given, or an empty string
	 *         for a null or empty input.
	 */
	public static String removeLeadingZeros(String number) {
		if (number == null || number.length() == 0) {
			return "";
		}

		// remove all leading zeros
		Matcher matcher = REGEX_LEADING_ZEROS.matcher(number);
		// Matches only at the start, so "000120" gives "120".
		String output = matcher.replaceAll("");

		// sanity check
		if (output.length() == 0) {
			// An all-zero input strips to an empty string, so "000" returns "0".
			output = "0";
		}

		return output;
	}

}
