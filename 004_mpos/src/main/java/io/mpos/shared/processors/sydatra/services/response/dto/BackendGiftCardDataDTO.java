/*
 * Holds gift-card details: masked account number, masked track 2, entry mode, payment scheme and
 * security code, all set through plain accessors without checks. equals and hashCode use all five
 * fields, while toString prints only the first four.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import io.mpos.paymentdetails.PaymentDetailsScheme;

public class BackendGiftCardDataDTO {
    private String maskedAccountNumber;
    private String maskedTrack2;
    private String mode;
    /**
     * In equals the scheme is compared by identity, and in hashCode it is hashed with its own
     * hashCode.
     */
    private PaymentDetailsScheme scheme;
    private String securityCode;

    /**
     * securityCode is left out here, so the string form does not show it even when it is set.
     */
    @Override
    public String toString() {
        return "BackendGiftCardDataDTO{" +
                "maskedAccountNumber='" + maskedAccountNumber + '\'' +
                ", maskedTrack2='" + maskedTrack2 + '\'' +
                ", mode='" + mode + '\'' +
                ", scheme=" + scheme +
                '}';
    }

    /**
     * Requires the same class and checks fields in declaration order; securityCode decides the
     * final result, so two cards that are identical except for the code are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendGiftCardDataDTO that = (BackendGiftCardDataDTO) o;

        if (maskedAccountNumber != null ? !maskedAccountNumber.equals(that.maskedAccountNumber) : that.maskedAccountNumber != null)
            return false;
        if (maskedTrack2 != null ? !maskedTrack2.equals(that.maskedTrack2) : that.maskedTrack2 != null) return false;
        if (mode != null ? !mode.equals(that.mode) : that.mode != null) return false;
        if (scheme != that.scheme) return false;
        return securityCode != null ? securityCode.equals(that.securityCode) : that.securityCode == null;

    }

    /**
     * A 31-based fold over all five fields with null counted as 0; if only securityCode is set,
     * the earlier terms are 0 and the result equals securityCode.hashCode().
     */
    @Override
    public int hashCode() {
        int result = maskedAccountNumber != null ? maskedAccountNumber.hashCode() : 0;
        result = 31 * result + (maskedTrack2 != null ? maskedTrack2.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + (scheme != null ? scheme.hashCode() : 0);
        result = 31 * result + (securityCode != null ? securityCode.hashCode() : 0);
        return result;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getMaskedAccountNumber() {
        return maskedAccountNumber;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        this.maskedAccountNumber = maskedAccountNumber;
    }

    public String getMaskedTrack2() {
        return maskedTrack2;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        this.maskedTrack2 = maskedTrack2;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }
}
