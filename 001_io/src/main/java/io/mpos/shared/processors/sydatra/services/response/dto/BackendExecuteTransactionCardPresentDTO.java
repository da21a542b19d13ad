/*
 * Holds the card-present side of an executed transaction: payment scheme, masked card data, mode
 * and fallback reason, ICC data, three encrypted blocks of one shared type, the verification
 * method and reader data. It is a plain bean whose getters and setters let Jackson read and fill
 * it, and any field left null is dropped from the written JSON. equals, hashCode and toString all
 * go through the same eleven fields in declaration order, so instances compare by value, can serve
 * as hash keys and print every field.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * When Jackson writes this object it omits every property whose value is null, so unset fields
 * never show up as JSON nulls.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendExecuteTransactionCardPresentDTO {

    private String paymentScheme;
    private String maskedAccountNumber;
    private String maskedTrack2;
    private String mode;
    /**
     * The accessors for this field sit last in the class, but equals, hashCode and toString handle
     * it right after mode, because they follow the order in which the fields are declared.
     */
    private String fallbackReason;
    private BackendExecuteTransactionIccDataDTO iccData;
    /**
     * sred, pin and mac share one type that holds a data string and a ksn, so each compares and
     * hashes by those two values.
     */
    private BackendExecuteTransactionEncryptedDataDTO sred;
    private BackendExecuteTransactionEncryptedDataDTO pin;
    private BackendExecuteTransactionEncryptedDataDTO mac;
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass instead of using instanceof means a subclass instance never equals an
        // instance of this class, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) { return false; }

        BackendExecuteTransactionCardPresentDTO other = (BackendExecuteTransactionCardPresentDTO) obj;

        // All eleven checks use the same null-safe pattern: both null counts as a match, exactly
        // one null is a mismatch, otherwise the field's own equals decides, and the first mismatch
        // returns false at once.
        if (paymentScheme != null ? !paymentScheme.equals(other.paymentScheme) : other.paymentScheme != null) { return false; }
        if (maskedAccountNumber != null ? !maskedAccountNumber.equals(other.maskedAccountNumber) : other.maskedAccountNumber != null) { return false; }
        if (maskedTrack2 != null ? !maskedTrack2.equals(other.maskedTrack2) : other.maskedTrack2 != null) { return false; }
        if (mode != null ? !mode.equals(other.mode) : other.mode != null) { return false; }
        if (fallbackReason != null ? !fallbackReason.equals(other.fallbackReason) : other.fallbackReason != null) { return false; }
        if (iccData != null ? !iccData.equals(other.iccData) : other.iccData != null) { return false; }
        if (sred != null ? !sred.equals(other.sred) : other.sred != null) { return false; }
        if (pin != null ? !pin.equals(other.pin) : other.pin != null) { return false; }
        if (mac != null ? !mac.equals(other.mac) : other.mac != null) { return false; }
        if (verificationMethod != null ? !verificationMethod.equals(other.verificationMethod) : other.verificationMethod != null) { return false; }
        if (reader != null ? !reader.equals(other.reader) : other.reader != null) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Folds the same eleven fields as equals, multiplying by 31 at each step and adding 0 for
        // nulls, and int overflow wraps. Example: with only mode set, at hash m, the result is m
        // times 31 to the seventh power, because seven more fields follow mode.
        result = 31 * result + (paymentScheme != null ? paymentScheme.hashCode() : 0);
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

    @Override
    public String toString() {
        // String fields are printed in single quotes, and so is iccData even though it is an
        // object; the sred, pin, mac and reader objects appear unquoted through their own
        // toString.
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
