/*
 * Holds the card-present part of an execute-transaction payload: card scheme, masked account
 * number and track 2, entry mode, fallback reason, verification method, and nested objects for ICC
 * data, two encrypted blocks and reader data. It is a mutable bean with private fields and no
 * constructor, so every value arrives through a setter and any field may be null. Equality,
 * hashing and toString each cover all ten fields and delegate to the nested objects' own methods,
 * so two instances are equal exactly when every field is equal or null on both sides.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendExecuteTransactionCardPresentDTO {

    private String paymentScheme;
    private String maskedAccountNumber;
    private String maskedTrack2;
    private String mode;
    /**
     * Declared fifth, which sets its place in equals, hashCode and toString even though its
     * accessors come last.
     */
    private String fallbackReason;
    private BackendExecuteTransactionIccDataDTO iccData;
    private BackendExecuteTransactionEncryptedDataDTO sred;
    /**
     * sred and pin share one type, so each carries its own data and ksn pair.
     */
    private BackendExecuteTransactionEncryptedDataDTO pin;
    private String verificationMethod;
    private BackendExecuteTransactionReaderDataDTO reader;

    public String getPaymentScheme() {
        return paymentScheme;
    }

    public void setPaymentScheme(String paymentScheme) {
        this.paymentScheme = paymentScheme;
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

    public BackendExecuteTransactionIccDataDTO getIccData() {
        return iccData;
    }

    public void setIccData(BackendExecuteTransactionIccDataDTO iccData) {
        this.iccData = iccData;
    }

    public BackendExecuteTransactionEncryptedDataDTO getSred() {
        return sred;
    }

    public void setSred(BackendExecuteTransactionEncryptedDataDTO sred) {
        this.sred = sred;
    }

    public BackendExecuteTransactionEncryptedDataDTO getPin() {
        return pin;
    }

    public void setPin(BackendExecuteTransactionEncryptedDataDTO pin) {
        this.pin = pin;
    }

    public String getVerificationMethod() {
        return verificationMethod;
    }

    public void setVerificationMethod(String verificationMethod) {
        this.verificationMethod = verificationMethod;
    }

    public BackendExecuteTransactionReaderDataDTO getReader() {
        return reader;
    }

    public void setReader(BackendExecuteTransactionReaderDataDTO reader) {
        this.reader = reader;
    }

    public String getFallbackReason() {
        return fallbackReason;
    }

    public void setFallbackReason(String fallbackReason) {
        this.fallbackReason = fallbackReason;
    }

    /**
     * An exact class match is required, so a subclass instance never equals an instance of this
     * class; nested fields compare through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionCardPresentDTO that = (BackendExecuteTransactionCardPresentDTO) o;

        // Each check is null-safe: two nulls match, and a null never matches a non-null value.
        if (paymentScheme != null ? !paymentScheme.equals(that.paymentScheme) : that.paymentScheme != null)
            return false;
        if (maskedAccountNumber != null ? !maskedAccountNumber.equals(that.maskedAccountNumber) : that.maskedAccountNumber != null)
            return false;
        if (maskedTrack2 != null ? !maskedTrack2.equals(that.maskedTrack2) : that.maskedTrack2 != null)
            return false;
        if (mode != null ? !mode.equals(that.mode) : that.mode != null) return false;
        if (fallbackReason != null ? !fallbackReason.equals(that.fallbackReason) : that.fallbackReason != null)
            return false;
        if (iccData != null ? !iccData.equals(that.iccData) : that.iccData != null) return false;
        if (sred != null ? !sred.equals(that.sred) : that.sred != null) return false;
        if (pin != null ? !pin.equals(that.pin) : that.pin != null) return false;
        if (verificationMethod != null ? !verificationMethod.equals(that.verificationMethod) : that.verificationMethod != null)
            return false;
        // The last field's comparison is returned directly instead of being followed by a separate
        // return true.
        return reader != null ? reader.equals(that.reader) : that.reader == null;

    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order as result = 31 * result + field hash, with 0 for
        // null, which keeps it consistent with equals. Example: if only mode is set and its hash
        // is 5, the running value goes 5, 155, 4805, 148955, 4617605, 143145755 and 4437518405,
        // which wraps in int arithmetic to 142551109.
        int result = paymentScheme != null ? paymentScheme.hashCode() : 0;
        result = 31 * result + (maskedAccountNumber != null ? maskedAccountNumber.hashCode() : 0);
        result = 31 * result + (maskedTrack2 != null ? maskedTrack2.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + (fallbackReason != null ? fallbackReason.hashCode() : 0);
        result = 31 * result + (iccData != null ? iccData.hashCode() : 0);
        result = 31 * result + (sred != null ? sred.hashCode() : 0);
        result = 31 * result + (pin != null ? pin.hashCode() : 0);
        result = 31 * result + (verificationMethod != null ? verificationMethod.hashCode() : 0);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, and null fields print as null.
        return "BackendExecuteTransactionCardPresentDTO{" +
                "paymentScheme='" + paymentScheme + '\'' +
                ", maskedAccountNumber='" + maskedAccountNumber + '\'' +
                ", maskedTrack2='" + maskedTrack2 + '\'' +
                ", mode='" + mode + '\'' +
                ", fallbackReason='" + fallbackReason + '\'' +
                ", iccData='" + iccData + '\'' +
                ", sred=" + sred +
                ", pin=" + pin +
                ", verificationMethod='" + verificationMethod + '\'' +
                ", reader=" + reader +
                '}';
    }
}
