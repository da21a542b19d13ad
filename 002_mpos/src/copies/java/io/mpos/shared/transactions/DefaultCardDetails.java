/*
 * Holds the card data of a transaction behind the CardDetails interface, filled either from a
 * magstripe read through the MagstripeInformation constructor or field by field through the
 * setters. The constructor derives the card number and expiry from track 2. mergeWithCardDetails
 * later overwrites the descriptive fields from another CardDetails but leaves the tracks and the
 * card number untouched.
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

    public DefaultCardDetails() {
    }

    /**
     * Copies the three unencrypted tracks and the masked account number as given; holder name,
     * fingerprint and scheme stay null until a setter or mergeWithCardDetails fills them.
     */
    public DefaultCardDetails(MagstripeInformation information) {

        mTrack1 = information.getUnencryptedTrack1();
        mTrack2 = information.getUnencryptedTrack2();
        mTrack3 = information.getUnencryptedTrack3();

        mMaskedCardNumber = information.getMaskedAccountNumber();

        // The card number is parsed only from a clear track 2; when that is null, mCardNumber
        // stays null and the masked track 2 is used only for the expiry below.
        String trackToCheck = information.getUnencryptedTrack2();
        if (trackToCheck != null) {
            mCardNumber = CardHelper.parseAccountNumberFromTrack2(trackToCheck);
        } else {
            // Without a clear track 2 the expiry date is read from the masked one
            trackToCheck = information.getMaskedTrack2();
        }

        // CardHelper splits the expiry string into year and month, and each part is parsed on its
        // own, so a null part leaves that field at its default 0.
        String expiryDate = CardHelper.parseExpiryDateFromTrack2(trackToCheck);
        String year = CardHelper.expiryYearFromExpiryDate(expiryDate);
        String month = CardHelper.expiryMonthFromExpiryDate(expiryDate);

        if (year != null) {
            // Integer.parseInt throws NumberFormatException if the year text is not a decimal
            // integer, and that exception ends construction; the same holds for the month below.
            mExpiryYear = Integer.parseInt(year);
        }

        if (month != null) {
            mExpiryMonth = Integer.parseInt(month);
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
     * Every listed field is replaced, even by null or 0 values from the source, unlike
     * DefaultReceiptDetails.mergeWithReceiptDetails, which skips nulls. Tracks and mCardNumber
     * keep their current values. A null cardDetails throws NullPointerException at the first
     * getter call, after nothing has been changed.
     */
    public void mergeWithCardDetails(CardDetails cardDetails) {
        mCardHolderName = cardDetails.getCardHolderName();
        mExpiryMonth = cardDetails.getExpiryMonth();
        mExpiryYear = cardDetails.getExpiryYear();
        mFingerprint = cardDetails.getFingerprint();
        mMaskedCardNumber = cardDetails.getMaskedCardNumber();
        mScheme = cardDetails.getScheme();
    }

    /**
     * Lists only the six descriptive fields; the tracks and the clear card number are left out of
     * the text.
     */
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
