/*
 * Reads and masks card data and picks the payment scheme for a card. Track 2 strings are split by
 * TRACK2_REGEX into account number, expiry date, service code and tail, while bare account numbers
 * go through ACCOUNT_NUMBER_REGEX. Scheme lookup reads per-scheme tables from
 * PaymentDetailsSchemesContainer (AID prefixes, BIN ranges with exclusions, and co-branded BINs)
 * and compares them with the account number's first six digits. Masking keeps the first six and
 * last four digits and puts X in between. All methods are static and share no state beyond the
 * compiled patterns.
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

    // Track 2 layout:
    // ^;? -> optional start sentinel
    // ([0-9]{6}) -> 6 digits account range
    // (.*?) -> non-greedy rest of account number. Matches up to...
    // ([0-9]{4})? -> possible last 4 digits of the account number
    // [=D] -> Field separator
    // ([0-9]{4}|=) -> 4 digit expiration date or single equals sign if separator in the way
    // ([0-9]{3}|=) -> 3 digit service code or single equals sign if separator in the way
    // (.*?) -> rest of track data... includes possible whitespace.
    // F?(\?.?)?$ -> optional padding, end sentinel and trailing character
    private static final Pattern TRACK2_REGEX = Pattern.compile("^;?(([0-9]{6})(.*?)([0-9]{4})?[=D]([0-9]{4}|=)([0-9]{3}|=)(.*?))F?(\\?.?)?$");
    /**
     * Group 1 is the first six digits, group 2 the lazy middle and group 3 an optional last four
     * digits. For 1234567890123456 the groups are 123456, 789012 and 3456; for 1234567 no four
     * digits can end the string, so group 2 is 7 and group 3 is null.
     */
    private static final Pattern ACCOUNT_NUMBER_REGEX = Pattern.compile("^([0-9]{6})(.*?)([0-9]{4})?$");

    private static final String ACCOUNT_NUMBER_MASKED_CHAR = "X";

    /**
     * Each row is an inclusive pair {low, high}; the loop stops at the first row that contains the
     * number, and an empty array yields false.
     */
    private static boolean isNumberInRange(int[][] ranges, int number) {
        boolean found = false;

        for (int i = 0; i < ranges.length; i ++) {
            int lowerBoundFromField = ranges[i][0];
            int upperBoundFromField = ranges[i][1];
            if (lowerBoundFromField <= number && number <= upperBoundFromField) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * @param scheme check if the given scheme is compatible with the track2
     * @param track2 the track2 to check.
     * @return true if the given scheme is compatible with the track2 given.
     */
    public static boolean isSchemeCompatibleWithTrack2(PaymentDetailsScheme scheme, String track2) {
        Log.t(TAG, "checking if scheme=" + scheme + " is compatible with track2");
        String accountNumber = parseAccountNumberFromTrack2(track2);
        return isSchemeCompatibleWithAccountNumber(scheme, accountNumber);
    }

    public static boolean isSchemeCoBrandCompatibleWithTrack2(PaymentDetailsScheme scheme, String track2) {
        Log.t(TAG, "checking if scheme=" + scheme + " is co-brand compatible with track2");
        String accountNumber = parseAccountNumberFromTrack2(track2);
        return isSchemeCoBrandCompatibleWithAccountNumber(scheme, accountNumber);
    }

    public static boolean isSchemeCompatibleWithAccountNumber(PaymentDetailsScheme scheme, String accountNumber) {
        Log.t(TAG, "checking if number matches scheme=" + scheme);

        // A result of 0 means no usable prefix; it can match only a range that contains 0.
        int foundNumber = firstSixDigitsFromAccountNumber(accountNumber);

        PaymentDetailsScheme foundScheme = null;
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);

        int[][] binNumberRanges = container.getBINNumberRanges();
        int[][] binNumberExcludes = container.getBINNumberExcludes();
        boolean foundInRanges = false;
        boolean foundInExcludes = false;

        // With no range table a scheme is never compatible; with no exclude table nothing is
        // excluded.
        if (binNumberRanges != null) {
            foundInRanges = isNumberInRange(binNumberRanges, foundNumber);
        }

        if (binNumberExcludes != null) {
            foundInExcludes = isNumberInRange(binNumberExcludes, foundNumber);
        }

        // Both tables must agree. With ranges {{400000,499999}} and excludes {{450000,450099}},
        // 412345 is compatible but 450050 is not.
        if (foundInRanges && !foundInExcludes) {
            foundScheme = scheme;
        }

        Log.t(TAG, "compatible scheme=" + foundScheme);

        return foundScheme != null;

    }

    public static boolean isSchemeCoBrandCompatibleWithAccountNumber(PaymentDetailsScheme scheme, String accountNumber) {
        Log.t(TAG, "checking if number co-brandedly matches scheme=" + scheme);

        int foundNumber = firstSixDigitsFromAccountNumber(accountNumber);

        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);

        boolean foundInCoBranding = false;
        // Co-branded BINs may be four, five or six digits long, so the six-digit prefix is cut
        // down to the BIN's length before comparing.
        for (int magstripeCoBrandedBin : container.getMagstripeCoBrandedBins()) {
            int truncatedNumber = foundNumber;
            // For example, BIN 5019 is below 10000, so prefix 501912 becomes 501912 / 100 = 5019
            // and matches; a five-digit BIN is compared with prefix / 10, and larger values with
            // the whole prefix.
            if (magstripeCoBrandedBin < 10000) {
                truncatedNumber = foundNumber / 100;
            } else if (magstripeCoBrandedBin < 100000) {
                truncatedNumber = foundNumber / 10;
            }
            if (truncatedNumber == magstripeCoBrandedBin) {
                foundInCoBranding = true;
                break;
            }
        }

        return foundInCoBranding;
    }

    public static PaymentDetailsScheme schemeForAid(byte[] aid, String accountNumber, String track2) {
        List<PaymentDetailsScheme> possibleSchemes = schemesForAid(aid);

        // No AID match gives UNKNOWN and a single match is returned directly; only when several
        // schemes share the AID do the account number and track 2 decide.
        if (possibleSchemes.isEmpty()) {
            return PaymentDetailsScheme.UNKNOWN;
        } else if (possibleSchemes.size() == 1) {
            return possibleSchemes.get(0);
        } else {
            // Schemes are tried in list order, each checked against the account number and then
            // track 2; if none fits, the first candidate is returned.
            for (PaymentDetailsScheme scheme : possibleSchemes) {
                if (accountNumber != null && isSchemeCompatibleWithAccountNumber(scheme, accountNumber)) {
                    return scheme;
                }

                if (track2 != null && isSchemeCompatibleWithTrack2(scheme, track2)) {
                    return scheme;
                }
            }
            return possibleSchemes.get(0);
        }
    }

    public static List<PaymentDetailsScheme> schemesForAid(byte[] aid) {
        String aidHex = ByteHelper.toHexShortString(aid);

        List<PaymentDetailsScheme> schemes = new ArrayList<>();
        // The AID is compared as a hex string prefix against each scheme's AIDs, in the order of
        // getAllValidSchemes. A scheme with two matching AID entries is added twice.
        for (PaymentDetailsScheme scheme : PaymentDetailsSchemesContainer.getAllValidSchemes()) {
            PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);
            for (String testAid : container.getAids()) {
                if (aidHex.startsWith(testAid)) {
                    schemes.add(scheme);
                }
            }
        }
        return schemes;
    }

    public static PaymentDetailsScheme schemeForAccountNumber(String accountNumber, boolean coBrand) {
        List<PaymentDetailsScheme> allSchemes = PaymentDetailsSchemesContainer.getAllValidSchemes();

        // With coBrand set, a co-branded BIN match wins over any ordinary BIN-range match; if
        // neither pass finds a scheme, UNKNOWN is returned.
        if (coBrand) {
            // look for schemes that are co-branded first:
            for (PaymentDetailsScheme scheme : allSchemes) {
                if (isSchemeCoBrandCompatibleWithAccountNumber(scheme, accountNumber)) {
                    return scheme;
                }
            }
        }

        for (PaymentDetailsScheme scheme : allSchemes) {
            if (isSchemeCompatibleWithAccountNumber(scheme, accountNumber)) {
                return scheme;
            }
        }

        return PaymentDetailsScheme.UNKNOWN;
    }

    public static String nameForAID(byte[] aid, String accountNumber, String track2) {
        // Returns the name() of the scheme chosen by schemeForAid, including the UNKNOWN fallback.
        return schemeForAid(aid, accountNumber, track2).name();
    }

    private static int firstSixDigitsFromAccountNumber(String accountNumber) {

        // Null, shorter-than-six or non-matching input all give 0 instead of throwing; a match
        // always has six digits in group 1, so parseInt gets only digits.
        if (accountNumber == null || accountNumber.length() < 6) {
            return 0;
        }

        Matcher accountNumberMatcher = ACCOUNT_NUMBER_REGEX.matcher(accountNumber);

        if (!accountNumberMatcher.matches()) {
            return 0;
        }

        String foundString = accountNumberMatcher.group(1);

        if (foundString.length() != 6) {
            return 0;
        }

        return Integer.parseInt(foundString);
    }

    public static String parseAccountNumberFromTrack2(String track2) {
        if (track2 == null) {
            // Unusable input gives an empty string, not null, so callers can pass the result
            // straight to the compatibility checks.
            return "";
        };

        Matcher track2Matcher = TRACK2_REGEX.matcher(track2);

        if (!track2Matcher.matches()) {
            return "";
        }

        // Group 3 is lazy, so group 4 picks up the last four digits just before the separator; for
        // 1234567890123456=... the groups give 123456, 789012 and 3456, joined back into the full
        // account number.
        String number = track2Matcher.group(2) + track2Matcher.group(3) + (track2Matcher.group(4) != null ? track2Matcher.group(4) : "");

        Log.t(TAG, "found number in track2");
        return number;
    }

    public static String parseServiceCodeFromTrack2(String track2) {
        if (track2 == null) {
            return null;
        }

        Matcher track2Matcher = TRACK2_REGEX.matcher(track2);

        if (!track2Matcher.matches()) {
            return null;
        }

        // Group 6 is either three digits or a single = when the field is absent, so callers may
        // receive "=".
        String foundCode = track2Matcher.group(6);

        Log.t(TAG, "found service code=" + foundCode);

        return foundCode;
    }

    public static String parseExpiryDateFromTrack2(String track2) {
        if (track2 == null) {
            return null;
        }

        Matcher track2Matcher = TRACK2_REGEX.matcher(track2);

        if (!track2Matcher.matches()) {
            return null;
        }

        // Group 5 is four digits or a lone =; expiryYearFromExpiryDate and
        // expiryMonthFromExpiryDate return null for the latter because its length is not 4.
        String foundDate = track2Matcher.group(5);
        Log.t(TAG, "found emv date=" + foundDate);

        return foundDate;
    }

    public static String maskAccountNumber(String accountNumber) {
        Log.t(TAG, "generating masked number");

        if (accountNumber == null) {
            return null;
        }

        Matcher accountNumberMatcher = ACCOUNT_NUMBER_REGEX.matcher(accountNumber);

        if (!accountNumberMatcher.matches()) {
            // Input that does not fit the pattern comes back unchanged. A 10-digit number such as
            // 1234567890 matches with an empty middle and so stays fully visible.
            return accountNumber;
        }

        // Only the middle is replaced, one X per character: 1234567890123456 becomes
        // 123456XXXXXX3456.
        String number = accountNumberMatcher.group(1) + Helper.fillStringWithCharacter(accountNumberMatcher.group(2).length(), ACCOUNT_NUMBER_MASKED_CHAR) + (accountNumberMatcher.group(3) != null ? accountNumberMatcher.group(3) : "");

        Log.d(TAG, "got converted to: " + number);

        return number;
    }

    public static String maskTrack2Data(String track2) {
        Log.d(TAG, "generating masked track2");

        if (track2 == null) {
            return null;
        };

        Matcher track2Matcher = TRACK2_REGEX.matcher(track2);

        if (!track2Matcher.matches()) {
            // Input that does not fit the pattern comes back unmasked.
            return track2;
        }

        String number = track2Matcher.group(2) + track2Matcher.group(3) + (track2Matcher.group(4) != null ? track2Matcher.group(4) : "");
        // The output always uses D as the separator, even when the input used =.
        String separator = "D";
        String emvDate = track2Matcher.group(5);
        String serviceCode = track2Matcher.group(6);
        // Every character of the discretionary tail becomes X, and the sentinels, F padding and
        // trailing character are left out of the result.
        String tail = Helper.fillStringWithCharacter(track2Matcher.group(7).length(), ACCOUNT_NUMBER_MASKED_CHAR);

        // For example, ;1234567890123456=25121011234? becomes 123456XXXXXX3456D2512101XXXX.
        number = maskAccountNumber(number) + separator + emvDate + serviceCode + tail;

        Log.d(TAG, "got converted to: " + number);

        return number;
    }

    public static String expiryYearFromExpiryDate(String expiryDate) {
        // The date is read as four characters with the year first: 2512 gives year 25 here and
        // month 12 in the next method; any other length gives null.
        if (expiryDate != null && expiryDate.length() == 4) {
            String expiryYear = expiryDate.substring(0, 2);
            Log.d(TAG, "found expiry year :" + expiryYear + " from expiryDate" + expiryDate);
            return expiryYear;
        }
        return null;
    }

    public static String expiryMonthFromExpiryDate(String expiryDate) {
        if (expiryDate != null && expiryDate.length() == 4) {
            String expiryMonth = expiryDate.substring(2);
            Log.d(TAG, "found expiry month :" + expiryMonth + " from expiryDate" + expiryDate);
            return expiryMonth;
        }
        return null;
    }

}
