/*
 * Static helpers that parse and mask track 2 data and account numbers, and that match cards to
 * payment schemes. Track 2 strings go through TRACK2_REGEX to get the account number, expiry and
 * service code. Account numbers go through ACCOUNT_NUMBER_REGEX to get their first six digits as
 * an int. That int is checked against the BIN include and exclude ranges, or the co-branded BINs,
 * that a PaymentDetailsSchemesContainer gives for each scheme. Lookup by AID narrows the schemes
 * by hex prefix and uses the card-number checks only when several schemes match.
 */
package io.mpos.shared.provider;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardHelper {

    private static final String TAG = "CardHelper";

    /**
     * Optional ';' start, then the account number as six digits (group 2), a lazy middle (group 3)
     * and optional last four digits (group 4). Then a '=' or 'D' separator, expiry as four digits
     * or '=' (group 5), service code as three digits or '=' (group 6), and lazy discretionary data
     * (group 7). Last come an optional 'F' and an optional '?' with one more character.
     */
    private static final Pattern TRACK2_REGEX = Pattern.compile("^;?(([0-9]{6})(.*?)([0-9]{4})?[=D]([0-9]{4}|=)([0-9]{3}|=)(.*?))F?(\\?.?)?$");

    /**
     * Because the middle is lazy, group 3 takes the last four digits whenever the text after the
     * first six ends in four digits, so 16 digits split 6+6+4. For 1234567 group 3 is null and "7"
     * is the middle.
     */
    private static final Pattern ACCOUNT_NUMBER_REGEX = Pattern.compile("^([0-9]{6})(.*?)([0-9]{4})?$");

    private static final String ACCOUNT_NUMBER_MASKED_CHAR = "X";

    /**
     * Inclusive test against rows of [min, max]. Only the first two entries of a row are read, and
     * an empty table gives false.
     */
    private static boolean isNumberInRange(int[][] ranges, int number) {
        for (int i = 0; i < ranges.length; ++i) {
            int minimum = (int) ranges[i][0];
            int maximum = (int) ranges[i][1];

            if (minimum <= number && number <= maximum) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSchemeCompatibleWithTrack2(PaymentDetailsScheme scheme, String track2) {
        Log.t(TAG, "checking if scheme=" + scheme + " is compatible with track2");
        String number = parseAccountNumberFromTrack2(track2);
        return isSchemeCompatibleWithAccountNumber(scheme, number);
    }

    public static boolean isSchemeCoBrandCompatibleWithTrack2(PaymentDetailsScheme scheme, String track2) {
        Log.t(TAG, "checking if scheme=" + scheme + " is co-brand compatible with track2");
        String number = parseAccountNumberFromTrack2(track2);
        return isSchemeCoBrandCompatibleWithAccountNumber(scheme, number);
    }

    /**
     * True only if the six-digit prefix is inside some include range and inside no exclude range.
     * A null include table makes every number fail, and a null exclude table excludes nothing.
     * Example: include 400000-499999 and exclude 455000-455999 accept 411111… but reject 455123….
     * An unparsable number becomes 0, which matches only a range that covers 0.
     */
    public static boolean isSchemeCompatibleWithAccountNumber(PaymentDetailsScheme scheme, String accountNumber) {
        int first6Digit = firstSixDigitsFromAccountNumber(accountNumber);

        PaymentDetailsScheme foundScheme = null;

        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);
        int[][] binNumberRanges = container.getBINNumberRanges();
        int[][] binNumberExcludeRanges = container.getBINNumberExcludes();
        boolean inRange = false;
        boolean inExcludeRange = false;
        if (binNumberRanges != null) {
            inRange = isNumberInRange(binNumberRanges, first6Digit);
        }
        if (binNumberExcludeRanges != null) {
            inExcludeRange = isNumberInRange(binNumberExcludeRanges, first6Digit);
        }
        if (inRange && !inExcludeRange) {
            foundScheme = scheme;
        }

        return foundScheme != null;
    }

    public static boolean isSchemeCoBrandCompatibleWithAccountNumber(PaymentDetailsScheme scheme, String accountNumber) {
        int first6Digit = firstSixDigitsFromAccountNumber(accountNumber);
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);

        // A BIN here may have four, five or six digits, so the prefix is cut to that length first.
        // BIN 4571 is compared with 457123 / 100 = 4571, and BIN 45712 with 457123 / 10. Any BIN
        // below 10000 is compared with the four-digit prefix.
        for (int coBrandBin : container.getMagstripeCoBrandedBins()) {
            int relevantAccountNumberPart = first6Digit;
            if (coBrandBin < 10000) {
                relevantAccountNumberPart /= 100;
            } else if (coBrandBin < 100000) {
                relevantAccountNumberPart /= 10;
            }
            if (relevantAccountNumberPart == coBrandBin) {
                return true;
            }
        }

        return false;
    }

    /**
     * No candidates gives UNKNOWN, and one candidate is returned as is. With several, each is
     * tried in list order, first against the account number and then against track 2, and the
     * first hit wins. If none fits, the first candidate is returned.
     */
    public static PaymentDetailsScheme schemeForAid(byte[] aid, String accountNumber, String track2) {
        List<PaymentDetailsScheme> possibleSchemes = schemesForAid(aid);

        if (possibleSchemes.isEmpty()) {
            return PaymentDetailsScheme.UNKNOWN;
        } else if (possibleSchemes.size() == 1) {
            return possibleSchemes.get(0);
        }

        // more than one possible scheme; try to determine
        for (PaymentDetailsScheme scheme : possibleSchemes) {
            if (accountNumber != null && isSchemeCompatibleWithAccountNumber(scheme, accountNumber)) {
                return scheme;
            } else if (track2 != null && isSchemeCompatibleWithTrack2(scheme, track2)) {
                return scheme;
            }
        }

        return possibleSchemes.get(0);
    }

    public static List<PaymentDetailsScheme> schemesForAid(byte[] aid) {
        String aidHex = ByteHelper.toHexShortString(aid);
        List<PaymentDetailsScheme> possibleSchemes = new ArrayList<>();

        // A scheme is added once for each of its AIDs that prefixes the card's AID hex, so it can
        // appear more than once. The order follows getAllValidSchemes.
        for (PaymentDetailsScheme scheme : PaymentDetailsSchemesContainer.getAllValidSchemes()) {
            PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);
            for (String matchingAid : container.getAids()) {
                if (matchingAid != null && aidHex.startsWith(matchingAid)) {
                    possibleSchemes.add(scheme);
                }
            }
        }

        return possibleSchemes;
    }

    /**
     * With coBrand set, a co-branded BIN match wins over the range check. Otherwise, or when no
     * co-branded BIN matches, the first scheme whose ranges fit is returned, or UNKNOWN if none
     * does.
     */
    public static PaymentDetailsScheme schemeForAccountNumber(String accountNumber, boolean coBrand) {
        List<PaymentDetailsScheme> allValidSchemes = PaymentDetailsSchemesContainer.getAllValidSchemes();

        if (coBrand) {
            for (PaymentDetailsScheme scheme : allValidSchemes) {
                if (isSchemeCoBrandCompatibleWithAccountNumber(scheme, accountNumber)) {
                    return scheme;
                }
            }
        }

        for (PaymentDetailsScheme scheme : allValidSchemes) {
            if (isSchemeCompatibleWithAccountNumber(scheme, accountNumber)) {
                return scheme;
            }
        }

        return PaymentDetailsScheme.UNKNOWN;
    }

    public static String nameForAID(byte[] aid, String accountNumber, String track2) {
        return schemeForAid(aid, accountNumber, track2).name();
    }

    /**
     * Gives 0 for null, for strings shorter than six characters, and for strings that don't start
     * with six digits. Six digits always fit in an int.
     */
    private static int firstSixDigitsFromAccountNumber(String accountNumber) {
        if (accountNumber == null || accountNumber.length() < 6) {
            return 0;
        }
        Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(accountNumber);
        if (!matcher.matches()) {
            return 0;
        }
        String firstSixDigits = matcher.group(1);
        if (firstSixDigits.length() != 6) {
            return 0;
        }
        return Integer.parseInt(firstSixDigits);
    }

    /**
     * Gives "" rather than null for null or unmatched input, and firstSixDigitsFromAccountNumber
     * turns "" into 0. Groups 2 to 4 are joined, so the sentinels and the separator are dropped.
     */
    public static String parseAccountNumberFromTrack2(String track2) {
        if (track2 == null) {
            return "";
        }
        Matcher matcher = TRACK2_REGEX.matcher(track2);
        if (!matcher.matches()) {
            return "";
        }
        String number = matcher.group(2) + matcher.group(3);
        if (matcher.group(4) != null) {
            number += matcher.group(4);
        }
        Log.t(TAG, "found number in track2");

        return number;
    }

    public static String parseServiceCodeFromTrack2(String track2) {
        if (track2 == null) {
            return null;
        }
        Matcher matcher = TRACK2_REGEX.matcher(track2);
        if (!matcher.matches()) {
            return null;
        }
        // This is either three digits or the literal '=' when the field holds only a separator.
        String val = matcher.group(6);
        Log.t(TAG, "found service code=" + val);
        return val;
    }

    public static String parseExpiryDateFromTrack2(String track2) {
        if (track2 == null) {
            return null;
        }
        Matcher matcher = TRACK2_REGEX.matcher(track2);
        if (!matcher.matches()) {
            return null;
        }
        // Four digits, or '=' when the field holds only a separator.
        String val = matcher.group(5);
        Log.t(TAG, "found emv date=" + val);
        return val;
    }

    /**
     * Keeps the first six and last four digits and puts X in place of each middle character. So
     * 4111111111111111 gives 411111XXXXXX1111 and 1234567 gives 123456X. Input that doesn't start
     * with six digits comes back unchanged.
     */
    public static String maskAccountNumber(String number) {
        Log.t(TAG, "generating masked number");
        if (number == null) {
            return null;
        }
        Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(number);
        if (!matcher.matches()) {
            return number;
        }
        String firstSixDigits = matcher.group(1);
        String middlePart = matcher.group(2);
        String middlePartMaskedCharacters = Helper.fillStringWithCharacter(middlePart.length(), ACCOUNT_NUMBER_MASKED_CHAR);
        String lastFourDigits = (matcher.group(3) != null) ? matcher.group(3) : "";

        String maskedNumber = firstSixDigits + middlePartMaskedCharacters + lastFourDigits;

        Log.d(TAG, "got converted to: " + maskedNumber);

        return maskedNumber;
    }

    /**
     * Builds the track anew rather than masking it in place. The sentinels and the padding are
     * dropped, the separator becomes D even if the input had '=', the account number goes through
     * maskAccountNumber, and every discretionary character becomes X. Expiry and service code stay
     * readable.
     */
    public static String maskTrack2Data(String track) {
        Log.d(TAG, "generating masked track2");
        if (track == null) {
            return null;
        }
        Matcher matcher = TRACK2_REGEX.matcher(track);
        if (!matcher.matches()) {
            return track;
        }
        String cardNumberRaw = matcher.group(2) + matcher.group(3);
        if (matcher.group(4) != null) {
            cardNumberRaw += matcher.group(4);
        }
        String emvSeparator = "D";
        String expiryDate = matcher.group(5);
        String serviceCode = matcher.group(6);
        String discretionaryData = matcher.group(7);
        String discretionaryDataMasked = Helper.fillStringWithCharacter(discretionaryData.length(), ACCOUNT_NUMBER_MASKED_CHAR);

        String cardNumber = maskAccountNumber(cardNumberRaw);

        String maskedTrack2 = cardNumber + emvSeparator + expiryDate + serviceCode + discretionaryDataMasked;
        Log.d(TAG, "got converted to: " + maskedTrack2);
        return maskedTrack2;
    }

    /**
     * Needs exactly four characters and treats the first two as the year. Any other length, or
     * null, gives null.
     */
    public static String expiryYearFromExpiryDate(String expiryDate) {
        String expiryYear = null;

        if (expiryDate != null && expiryDate.length() == 4) {
            expiryYear = expiryDate.substring(0, 2);
            Log.d(TAG, "found expiry year :" + expiryYear + " from expiryDate" + expiryDate);

        }
        return expiryYear;
    }

    /**
     * Returns characters 2 and 3 under the same length rule as the year.
     */
    public static String expiryMonthFromExpiryDate(String expiryDate) {
        String expiryMonth = null;

        if (expiryDate != null && expiryDate.length() == 4) {
            expiryMonth = expiryDate.substring(2);
            Log.d(TAG, "found expiry year :" + expiryMonth + " from expiryDate" + expiryDate);

        }
        return expiryMonth;
    }

}
