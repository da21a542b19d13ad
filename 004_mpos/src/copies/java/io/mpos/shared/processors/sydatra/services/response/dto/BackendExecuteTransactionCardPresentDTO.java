/*
 * Holds the card-present block of an execute-transaction payload: scheme, masked card data, entry
 * mode, fallback reason, ICC data, three encrypted blocks, verification method, reader data and a
 * set of bypassed verification methods. Every field is a plain getter and setter pair with no
 * validation, so any value, null included, is stored as given. equals, hashCode and toString all
 * work over the same eleven fields and leave out the bypassed-methods set.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Set;

/**
 * With NON_NULL, Jackson writes only fields that are non-null, so an unset field is missing from
 * the JSON instead of appearing as null; an empty set is still written because it is not null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendExecuteTransactionCardPresentDTO {
    private String paymentScheme;
    private String maskedAccountNumber;
    private String maskedTrack2;
    private String mode;
    private String fallbackReason;
    /**
     * Nested ICC data; its own equals and hashCode decide whether this field matches.
     */
    private BackendExecuteTransactionIccDataDTO iccData;
    /**
     * sred, pin and mac share one encrypted-data type, and each is compared and hashed on its own.
     */
    private BackendExecuteTransactionEncryptedDataDTO sred;
    private BackendExecuteTransactionEncryptedDataDTO pin;
    private BackendExecuteTransactionEncryptedDataDTO mac;
    private String verificationMethod;
    private BackendExecuteTransactionReaderDataDTO reader;
    /**
     * Being a Set, repeated method names collapse to one entry; this field takes no part in
     * equals, hashCode or toString.
     */
    private Set<String> bypassedVerificationMethods;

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

    public BackendExecuteTransactionEncryptedDataDTO getMac() {
        return mac;
    }

    public void setMac(BackendExecuteTransactionEncryptedDataDTO mac) {
        this.mac = mac;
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

    public Set<String> getBypassedVerificationMethods() {
        return bypassedVerificationMethods;
    }

    /**
     * The caller's set reference is stored as is, so later changes to that set show through this
     * object.
     */
    public void setBypassedVerificationMethods(Set<String> bypassedVerificationMethods) {
        this.bypassedVerificationMethods = bypassedVerificationMethods;
    }

    /**
     * Two instances are equal when they are of the exact same class and each of the eleven
     * compared fields is either null on both sides or equal by its own equals; a subclass instance
     * never equals a base instance because getClass is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionCardPresentDTO that = (BackendExecuteTransactionCardPresentDTO) o;

        // Each null-safe check reads: if this side is non-null, compare it with equals, otherwise
        // require the other side to be null too; the first mismatch returns false.
        if (paymentScheme != null ? !paymentScheme.equals(that.paymentScheme) : that.paymentScheme != null)
            return false;
        if (maskedAccountNumber != null ? !maskedAccountNumber.equals(that.maskedAccountNumber) : that.maskedAccountNumber != null)
            return false;
        if (maskedTrack2 != null ? !maskedTrack2.equals(that.maskedTrack2) : that.maskedTrack2 != null) return false;
        if (mode != null ? !mode.equals(that.mode) : that.mode != null) return false;
        if (fallbackReason != null ? !fallbackReason.equals(that.fallbackReason) : that.fallbackReason != null)
            return false;
        if (iccData != null ? !iccData.equals(that.iccData) : that.iccData != null) return false;
        if (sred != null ? !sred.equals(that.sred) : that.sred != null) return false;
        if (pin != null ? !pin.equals(that.pin) : that.pin != null) return false;
        if (mac != null ? !mac.equals(that.mac) : that.mac != null) return false;
        if (verificationMethod != null ? !verificationMethod.equals(that.verificationMethod) : that.verificationMethod != null)
            return false;
        // The last field's comparison is returned directly, so it decides the result once all
        // earlier fields have matched.
        return reader != null ? reader.equals(that.reader) : that.reader == null;

    }

    /**
     * Folds the same eleven fields in the same order as equals, multiplying the running value by
     * 31 before adding each field's hash and using 0 for null, so equal objects get equal hashes
     * and int overflow simply wraps; if only reader is set, every earlier step yields 0 and the
     * result is reader.hashCode().
     */
    @Override
    public int hashCode() {
        int result = paymentScheme != null ? paymentScheme.hashCode() : 0;
        result = 31 * result + (maskedAccountNumber != null ? maskedAccountNumber.hashCode() : 0);
        result = 31 * result + (maskedTrack2 != null ? maskedTrack2.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + (fallbackReason != null ? fallbackReason.hashCode() : 0);
        result = 31 * result + (iccData != null ? iccData.hashCode() : 0);
        result = 31 * result + (sred != null ? sred.hashCode() : 0);
        result = 31 * result + (pin != null ? pin.hashCode() : 0);
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        result = 31 * result + (verificationMethod != null ? verificationMethod.hashCode() : 0);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        return result;
    }

    /**
     * One-line dump of the eleven compared fields; nested objects appear through their own
     * toString and null fields print as the text null.
     */
    @Override
    public String toString() {
        return "BackendExecuteTransactionCardPresentDTO{" +
                "paymentScheme='" + paymentScheme + '\'' +
                ", maskedAccountNumber='" + maskedAccountNumber + '\'' +
                ", maskedTrack2='" + maskedTrack2 + '\'' +
                ", mode='" + mode + '\'' +
                ", fallbackReason='" + fallbackReason + '\'' +
                ", iccData='" + iccData + '\'' +
                ", sred=" + sred +
                ", pin=" + pin +
                ", mac=" + mac +
                ", verificationMethod='" + verificationMethod + '\'' +
                ", reader=" + reader +
                '}';
    }

}
