/*
 * Describes the card used for a transaction: masked number, holder name, SDK scheme, expiry month
 * and year, and a fingerprint string. Every field is set only through its setter. The String and
 * scheme fields start null, but the expiry fields are primitive ints that start at 0.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.paymentdetails.PaymentDetailsScheme;

/**
 * The card used, without its full number or track data.
 */
public class CardDetailsData {
    private String maskedCardNumber;
    private String cardHolderName;
    private PaymentDetailsScheme scheme;
    /**
     * A primitive int cannot be null, so an unset month reads as 0, which is indistinguishable
     * from an explicit 0. The same holds for expiryYear.
     */
    private int expiryMonth;
    private int expiryYear;
    /**
     * Stored as given; this class does not derive or check the fingerprint.
     */
    private String fingerprint;

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public void setMaskedCardNumber(String maskedCardNumber) {
        this.maskedCardNumber = maskedCardNumber;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public String toString() {
        // Unlike DeviceInformation, the strings here are not quoted, so a null holder name prints
        // exactly like the text "null". The holder name and fingerprint appear in the output as
        // stored.
        return "CardDetailsData{" +
                "maskedCardNumber=" + maskedCardNumber +
                ", cardHolderName=" + cardHolderName +
                ", scheme=" + scheme +
                ", expiryMonth=" + expiryMonth +
                ", expiryYear=" + expiryYear +
                ", fingerprint=" + fingerprint +
                '}';
    }
}
