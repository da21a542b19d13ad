/*
 * Holds the card data of a transaction: cardholder name, expiry month and year, a fingerprint, the
 * masked number and the scheme. String fields are left out of the JSON when null. The two expiry
 * fields are primitive ints, so they are always written and read back as 0 when their key is
 * missing.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Card details of a transaction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCardDetailsDTO {
    private String cardholderName;
    /**
     * Because this is int and not Integer, a value of 0 cannot be told apart from an absent month,
     * and NON_NULL inclusion never drops it.
     */
    private int expiryMonth;
    private int expiryYear;
    private String fingerprint;
    private String maskedCardNumber;
    /**
     * Kept as raw text; no mapping to a scheme type happens in this class.
     */
    private String scheme;

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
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

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public void setMaskedCardNumber(String maskedCardNumber) {
        this.maskedCardNumber = maskedCardNumber;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public String toString() {
        return "BackendCardDetailsDTO{" +
                "cardholderName=" + cardholderName +
                ", expiryMonth=" + expiryMonth +
                ", expiryYear=" + expiryYear +
                ", fingerprint=" + fingerprint +
                ", maskedCardNumber=" + maskedCardNumber +
                ", scheme=" + scheme +
                '}';
    }
}
