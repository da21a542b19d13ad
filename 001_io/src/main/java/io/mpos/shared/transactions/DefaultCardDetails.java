/*
 * Mutable holder of card data exposed through CardDetails: holder name, expiry, fingerprint,
 * masked and clear card numbers, scheme and the three magstripe tracks. It is filled through its
 * setters, through the constructor that parses a MagstripeInformation, or by mergeWithCardDetails,
 * which copies selected fields from another CardDetails. Fields that are never set stay null, and
 * expiry month and year stay 0. toString prints the holder, expiry, fingerprint, masked number and
 * scheme, and it leaves out the tracks and the clear card number.
 */
package io.mpos.shared.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.provider.CardHelper;
import io.mpos.transactions.CardDetails;

public class DefaultCardDetails implements CardDetails {

    private String mCardHolderName;
    private int mExpiryMonth;
    private int mExpiryYear;
    private String mFingerprint;
    private String mMaskedCardNumber;
    private PaymentDetailsScheme mScheme;
    private String mTrack1;
    private String mTrack2;
    private String mTrack3;
    private String mCardNumber;

    public DefaultCardDetails() { }

    /**
     * Copies the unencrypted tracks and the masked account number, then reads the expiry from the
     * clear track 2 when present and from the masked track 2 otherwise; only a clear track 2
     * produces a card number.
     */
    public DefaultCardDetails(MagstripeInformation magstripeInformation) {
        mTrack1 = magstripeInformation.getUnencryptedTrack1();
        mTrack2 = magstripeInformation.getUnencryptedTrack2();
        mTrack3 = magstripeInformation.getUnencryptedTrack3();
        mMaskedCardNumber = magstripeInformation.getMaskedAccountNumber();
        String track2ForFurtherExtraction;
        if(magstripeInformation.getUnencryptedTrack2() != null) {
            track2ForFurtherExtraction = magstripeInformation.getUnencryptedTrack2();
            mCardNumber = CardHelper.parseAccountNumberFromTrack2(track2ForFurtherExtraction);
        } else {
            track2ForFurtherExtraction = magstripeInformation.getMaskedTrack2();
        }
        // Expiry is parsed from whichever track 2 was chosen. If the year or month helper returns
        // null, that field keeps its default of 0, and a non-numeric string makes parseInt throw
        // NumberFormatException.
        String expiryDate = CardHelper.parseExpiryDateFromTrack2(track2ForFurtherExtraction);
        String yearAsString =  CardHelper.expiryYearFromExpiryDate(expiryDate);
        String monthAsString = CardHelper.expiryMonthFromExpiryDate(expiryDate);
        if(yearAsString != null) {
            mExpiryYear = Integer.parseInt(yearAsString);
        }
        if(monthAsString != null) {
            mExpiryMonth = Integer.parseInt(monthAsString);
        }
    }

    @Override
    public String getCardHolderName() {
        return mCardHolderName;
    }

    @Override
    public int getExpiryMonth() {
        return mExpiryMonth;
    }

    @Override
    public int getExpiryYear() {
        return mExpiryYear;
    }

    @Override
    public String getFingerprint() {
        return mFingerprint;
    }

    @Override
    public String getMaskedCardNumber() {
        return mMaskedCardNumber;
    }

    @Override
    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    @Override
    public String getTrack1() {
        return mTrack1;
    }

    @Override
    public String getTrack2() {
        return mTrack2;
    }

    @Override
    public String getTrack3() {
        return mTrack3;
    }

    @Override
    public String getCardNumber() {
        return mCardNumber;
    }

    public void setTrack1(String track1) {
        mTrack1 = track1;
    }

    public void setTrack2(String track2) {
        mTrack2 = track2;
    }

    public void setTrack3(String track3) {
        mTrack3 = track3;
    }

    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    public void setExpiryMonth(int expiryMonth) {
        mExpiryMonth = expiryMonth;
    }

    public void setExpiryYear(int expiryYear) {
        mExpiryYear = expiryYear;
    }

    public void setFingerprint(String fingerprint) {
        mFingerprint = fingerprint;
    }

    public void setMaskedCardNumber(String maskedCardNumber) {
        mMaskedCardNumber = maskedCardNumber;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        mScheme = scheme;
    }

    /**
     * Overwrites holder name, expiry, fingerprint, masked number and scheme unconditionally, so
     * nulls and zeros from the source are copied as well; the tracks and the clear card number
     * keep their current values.
     */
    public void mergeWithCardDetails(CardDetails cardDetails) {
        mCardHolderName = cardDetails.getCardHolderName();
        mExpiryMonth = cardDetails.getExpiryMonth();
        mExpiryYear = cardDetails.getExpiryYear();
        mFingerprint = cardDetails.getFingerprint();
        mMaskedCardNumber = cardDetails.getMaskedCardNumber();
        mScheme = cardDetails.getScheme();
    }

    @Override
    public String toString() {
        return "DefaultCardDetails{" +
                "mCardHolderName='" + mCardHolderName + '\'' +
                ", mExpiryMonth=" + mExpiryMonth +
                ", mExpiryYear=" + mExpiryYear +
                ", mFingerprint='" + mFingerprint + '\'' +
                ", mMaskedCardNumber='" + mMaskedCardNumber + '\'' +
                ", mScheme=" + mScheme +
                '}';
    }
}
