/*
 * Static helpers that identify a card's payment scheme and mask card data. Track 2 strings and
 * bare account numbers are parsed with two regular expressions. The first six digits of the number
 * are checked against each scheme's BIN ranges, exclusions and co-branded BINs from
 * PaymentDetailsSchemesContainer. An application identifier is matched by prefix against each
 * scheme's AIDs; when it fits several schemes, the account number or track 2 decides between them.
 * The masking helpers keep the first six and last four digits, or only the last four for receipts,
 * and replace the rest with X.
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
     * Groups: 2 holds the first six digits, 3 the lazily matched middle, 4 the last four digits,
     * then comes '=' or 'D', 5 holds a four-digit expiry or '=', 6 a three-digit service code or
     * '=', and 7 the discretionary data; an optional leading ';', trailing 'F' and '?' sentinel
     * are allowed. Example: "1234560000001234D2512201ABC" gives groups 123456, 000000, 1234, 2512,
     * 201 and ABC.
     */
    private static final Pattern TRACK2_REGEX = Pattern.compile("^;?(([0-9]{6})(.*?)([0-9]{4})[=D]([0-9]{4}|=)([0-9]{3}|=)(.*?))F?(\\?.?)?$");
    /**
     * Needs at least ten characters: six leading digits, anything in between, and four trailing
     * digits, so "1234560000001234" splits into 123456, 000000 and 1234.
     */
    private static final Pattern ACCOUNT_NUMBER_REGEX = Pattern.compile("^([0-9]{6})(.*?)([0-9]{4})$");

    private static final String ACCOUNT_NUMBER_MASKED_CHAR = "X";
    

    /**
     * Bounds are inclusive: with ranges {{400000, 499999}}, both 400000 and 499999 return true,
     * while an empty array always returns false.
     */
    private static boolean isNumberInRange(int[][] ranges, int number) {
        for (int i = 0; i < ranges.length; i++) {
            int min = ranges[i][0];
            int max = ranges[i][1];
            if (min <= number && number <= max) {
                return true;
            }
        }
        return false;
    }
    
    
    public static boolean isSchemeCompatibleWithTrack2(PaymentDetailsScheme scheme,
            String track2) {
        Log.t(TAG, "checking if scheme=" + scheme + " is compatible with track2");
        // A null or unmatched track 2 yields an empty string, which the BIN extraction below turns
        // into 0.
        String accountNumber = parseAccountNumberFromTrack2(track2);
        return isSchemeCompatibleWithAccountNumber(scheme, accountNumber);
    }

    
    public static boolean isSchemeCoBrandCompatibleWithTrack2(PaymentDetailsScheme scheme,
            String track2) {
        Log.t(TAG, "checking if scheme=" + scheme + " is co-brand compatible with track2");
        String accountNumber = parseAccountNumberFromTrack2(track2);
        return isSchemeCoBrandCompatibleWithAccountNumber(scheme, accountNumber);
    }
    
    public static boolean isSchemeCompatibleWithAccountNumber(PaymentDetailsScheme scheme,
            String accountNumber) {

        Log.t(TAG, "checking if number matches scheme=" + scheme);
        // This is 0 when the number is null, shorter than six characters, or does not fit the
        // account-number pattern.
        int firstSixDigits = firstSixDigitsFromAccountNumber(accountNumber);

        PaymentDetailsScheme compatibleScheme = null;

        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);
        int[][] ranges = container.getBINNumberRanges();
        int[][] excludes = container.getBINNumberExcludes();

        // A scheme without BIN ranges never matches, and a null exclusion list excludes nothing;
        // the number must fall in some range and in no exclusion.
        boolean isInsideRange = false, isInsideExclude = false;
        if (ranges != null) {
            isInsideRange = isNumberInRange(ranges, firstSixDigits);
        }
        if (excludes != null) {
            isInsideExclude = isNumberInRange(excludes, firstSixDigits);
        }

        if (isInsideRange && !isInsideExclude) {
            compatibleScheme = scheme;
        }

        Log.t(TAG, "compatible scheme=" + compatibleScheme);
        return compatibleScheme != null;
    }

    
    public static boolean isSchemeCoBrandCompatibleWithAccountNumber(PaymentDetailsScheme scheme, String accountNumber) {

        Log.t(TAG, "checking if number co-brandedly matches scheme=" + scheme);
        int firstSixDigits = firstSixDigitsFromAccountNumber(accountNumber);
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);

        for (int testedBin : container.getMagstripeCoBrandedBins()) {
            int reducedDigits = firstSixDigits;
            
            // compare only as many leading digits as the tested BIN has
            
            if (testedBin<10000) {
                reducedDigits /= 100;
            } else if (testedBin < 100000) {
                reducedDigits /= 10;
            }
            
            // Example: for the first six digits 123456, a four-digit BIN 1234 is compared with
            // 123456/100 = 1234 and matches. A five-digit BIN is compared with 12345, and a
            // six-digit BIN with all six digits. Any BIN below 10000 is treated as four digits.
            if (reducedDigits == testedBin) {
                return true;
            }
        }

        return false;
    }

    public static PaymentDetailsScheme schemeForAid(byte[] aidBytes, String optionalAccountNumber,
            String optionalTrack2) {

        List<PaymentDetailsScheme> possibleSchemes = schemesForAid(aidBytes);

        // When no AID prefix matches, the result is UNKNOWN. A single candidate is returned
        // without looking at the card number.
        if (possibleSchemes.isEmpty()) {
            return PaymentDetailsScheme.UNKNOWN;
        } else if (possibleSchemes.size() == 1) {
            return possibleSchemes.get(0);
        } else {
            // Candidates are tried in list order, and for each one the account number is checked
            // before track 2; the first scheme whose BIN rules accept the number wins, otherwise
            // the first candidate is returned.
            for (PaymentDetailsScheme scheme : possibleSchemes) {
                if (optionalAccountNumber != null) {
                    if (isSchemeCompatibleWithAccountNumber(scheme, optionalAccountNumber)) {
                        return scheme;
                    }
                }
                if (optionalTrack2 != null) {
                    if (isSchemeCompatibleWithTrack2(scheme, optionalTrack2)) {
                        return scheme;
                    }
                }
            }
        }

        // fallback
        return possibleSchemes.get(0);
    }
    
    /**
     * Converts the AID bytes to a string with ByteHelper and keeps every valid scheme with an AID
     * that is a prefix of it. A scheme is added once per matching AID, so it can appear more than
     * once, and the list keeps the order of getAllValidSchemes.
     */
    public static List<PaymentDetailsScheme> schemesForAid(byte[] aidBytes) {

        String aid = ByteHelper.toHexShortString(aidBytes);

        List<PaymentDetailsScheme> possibleSchemes = new ArrayList<PaymentDetailsScheme>();
        for (PaymentDetailsScheme paymentDetailsScheme : PaymentDetailsSchemesContainer.getAllValidSchemes()) {
            PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(paymentDetailsScheme);

            String[] schemeAIDs = container.getAids();
            for (String schemeAID : schemeAIDs) {
                if (aid.startsWith(schemeAID)) {
                    possibleSchemes.add(paymentDetailsScheme);
                }
            }
        }

        return possibleSchemes;
    }
    

    public static PaymentDetailsScheme schemeForAccountNumber(String accountNumber,
            boolean coBrand) {

        List<PaymentDetailsScheme> tempValidSchemesSortedByLength = PaymentDetailsSchemesContainer.getAllValidSchemes();

        // With coBrand set, co-branded BINs of all schemes are checked first, so a co-brand match
        // beats a regular BIN-range match. Otherwise only BIN ranges are used, in the order
        // getAllValidSchemes returns.
        if (coBrand) {
            for (PaymentDetailsScheme scheme : tempValidSchemesSortedByLength) {
                if (isSchemeCoBrandCompatibleWithAccountNumber(scheme, accountNumber)) {
                    return scheme;
                }
            }
        }
        
        for (PaymentDetailsScheme scheme : tempValidSchemesSortedByLength) {
            if (isSchemeCompatibleWithAccountNumber(scheme, accountNumber)) {
                return scheme;
            }
        }


        // Reached when no scheme's rules accept the number.
        return PaymentDetailsScheme.UNKNOWN;
    }



    /**
     * Uses the same scheme choice as schemeForAid and returns the enum constant's name, so an AID
     * that matches nothing gives "UNKNOWN".
     */
    public static String nameForAID(byte[] aidBytes, String optionalAccountNumber,
            String optionalTrack2) {
        PaymentDetailsScheme scheme = schemeForAid(aidBytes, optionalAccountNumber, optionalTrack2);
        return scheme.name();
    }

    private static int firstSixDigitsFromAccountNumber(String optionalAccountNumber) {
        if (optionalAccountNumber == null || optionalAccountNumber.length() < 6) {
            return 0;
        }

        Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(optionalAccountNumber);
        if (!matcher.matches()) {
            return 0;
        }
        String stringNumber = matcher.group(1);
        if (stringNumber.length() != 6) {
            return 0;
        }

        // Exactly six digits always fit in an int, so parseInt cannot overflow here.
        int number = Integer.parseInt(stringNumber);
        return number;
    }

    /**
     * Returns an empty string rather than null on null or unmatched input, so the result can go
     * straight into the BIN checks.
     */
    public static String parseAccountNumberFromTrack2(String track2) {
        if (track2 == null) {
            return "";
        }
        
        Matcher matcher = TRACK2_REGEX.matcher(track2);

        if (!matcher.matches()) {
            return "";
        }

        // Rebuilds the number from its three parts, leaving out the separator, expiry, service
        // code and discretionary data.
        String accountNumber = matcher.group(2) + matcher.group(3) + matcher.group(4);
        Log.t(TAG, "found number in track2");
        return accountNumber;
    }

    /**
     * Returns group 6, which is either three digits or "=" when the field is absent; null or
     * unmatched input gives null.
     */
    public static String parseServiceCodeFromTrack2(String track2) {
        if (track2 == null) {
            return null;
        }
        
        Matcher matcher = TRACK2_REGEX.matcher(track2);

        if (!matcher.matches()) {
            return null;
        }

        String serviceCode = matcher.group(6);
        Log.t(TAG, "found service code=" + serviceCode);
        return serviceCode;
    }

    /**
     * Returns group 5 as four digits or "="; the example track above gives "2512".
     */
    public static String parseExpiryDateFromTrack2(String track2) {
        if (track2 == null) {
            return null;
        }
        
        Matcher matcher = TRACK2_REGEX.matcher(track2);

        if (!matcher.matches()) {
            return null;
        }

        String date = matcher.group(5);
        Log.t(TAG, "found emv date=" + date);
        return date;
    }


    /**
     * Input that does not fit the account-number pattern, such as anything shorter than ten
     * characters, is returned unchanged.
     */
    public static String maskAccountNumber(String accountNumber) {
        Log.t(TAG, "generating masked number");

        if (accountNumber == null) {
            return null;
        }
        
        Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(accountNumber);

        if (!matcher.matches()) {
            return accountNumber;
        }


        // C1           C2             C3  => 3 Capture Groups
        // 6 - 4xX - 4
        String stringForC1 = matcher.group(1);
        // Example: "1234560000001234" becomes "123456XXXXXX1234"; the X count equals the middle
        // part's length, so the total length is kept.
        String stringForC2 = Helper.fillStringWithCharacter(matcher.group(2).length(), ACCOUNT_NUMBER_MASKED_CHAR);
        String stringForC3 = matcher.group(3);

        String finalMaskedNumber = stringForC1 + stringForC2 + stringForC3;
        Log.d(TAG, "got converted to: " + finalMaskedNumber);
        return finalMaskedNumber;
    }
    
    public static String maskTrack2Data(String track2) {
        Log.d(TAG, "generating masked track2");

        if (track2 == null) {
            return null;
        }
        
        Matcher matcher = TRACK2_REGEX.matcher(track2);

        if (!matcher.matches()) {
            return track2;
        }
        
        String accountNumber = matcher.group(2) + matcher.group(3) + matcher.group(4);
        // The separator is always written as 'D' even when the input used '=', and any leading
        // ';', trailing 'F' or end sentinel is left out of the result.
        String separator = "D"; 
        String expiryDate = matcher.group(5);
        String serviceCode = matcher.group(6);
        String discretionary = matcher.group(7);
        
        String maskedAccountNumber = maskAccountNumber(accountNumber);
        // All discretionary data becomes X of the same length: "1234560000001234D2512201ABC"
        // becomes "123456XXXXXX1234D2512201XXX".
        String maskedDiscretionaryData = Helper.fillStringWithCharacter(discretionary.length(), ACCOUNT_NUMBER_MASKED_CHAR);;

        String finalTrack2 = maskedAccountNumber + separator + expiryDate + serviceCode + maskedDiscretionaryData;
        Log.d(TAG, "got converted to: " + finalTrack2);
        return finalTrack2;
    }
    
    

    public static String maskedAccountNumberForReceiptFromAccountNumber(String accountNumber) {
        Log.d(TAG, "generating masked number for receipt");

        if (accountNumber == null) {
            return null;
        }

        Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(accountNumber);

        if (!matcher.matches()) {
            return accountNumber;
        }

        // C1           C2             C3  => 3 Capture Groups

        String stringForC1 = Helper.fillStringWithCharacter(matcher.group(1).length(), ACCOUNT_NUMBER_MASKED_CHAR);
        // Only the last four digits stay readable: "1234560000001234" becomes "XXXXXXXXXXXX1234".
        String stringForC2 =  Helper.fillStringWithCharacter(matcher.group(2).length(), ACCOUNT_NUMBER_MASKED_CHAR);
        String stringForC3 = matcher.group(3);
        String finalMaskedNumber = stringForC1 + stringForC2 + stringForC3;
        Log.d(TAG, "got converted to: " + finalMaskedNumber);
        return finalMaskedNumber;
    }
    
    
    /**
     * Takes the first two characters of a four-character date as the year, so "2512" gives "25";
     * null or any other length gives null.
     */
    public static String expiryYearFromExpiryDate(String expiryDate) {
        
        if (expiryDate == null || expiryDate.length() != 4) {
            return null;
        }
        
        String expiryYear = expiryDate.substring(0, 2);
        Log.d(TAG, "found expiry year :" + expiryYear + " from expiryDate" + expiryDate);
        return expiryYear;
    }

    /**
     * Returns the last two characters, so "2512" gives "12"; null or any other length gives null.
     */
    public static String expiryMonthFromExpiryDate(String expiryDate) {
        
        if (expiryDate == null || expiryDate.length() != 4) {
            return null;
        }
        
        String expiryMonth = expiryDate.substring(2);
        Log.d(TAG, "found expiry year :" + expiryMonth + " from expiryDate" + expiryDate);
        return expiryMonth;
    }
}
