/*
 * Groups the card-present part of a transaction payload: scheme, masked account and track data,
 * entry mode, fallback reason, ICC data, three encrypted blocks, verification method and reader
 * data. Every field starts null and is filled through setters. Each nested object is a DTO in its
 * own right. equals and hashCode compare all eleven fields null-safely, so two instances with the
 * same values behave the same as map keys or in sets.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Under Jackson's NON_NULL inclusion, any field still null at serialization is left out of the
 * JSON rather than written as null, so unset parts such as pin or mac simply do not appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendExecuteTransactionCardPresentDTO {

    private String paymentScheme;

    private String maskedAccountNumber;

    private String maskedTrack2;

    private String mode;

    private String fallbackReason;

    private BackendExecuteTransactionIccDataDTO iccData;

    /**
     * sred, pin and mac share the encrypted-data DTO type, and equality for each rests on that
     * type's own equals.
     */
    private BackendExecuteTransactionEncryptedDataDTO sred;

    private BackendExecuteTransactionEncryptedDataDTO pin;

    private BackendExecuteTransactionEncryptedDataDTO mac;

    private String verificationMethod;

    private BackendExecuteTransactionReaderDataDTO reader;

    /**
     * Leaves every field null; callers set only the parts that apply to the transaction.
     */
    public BackendExecuteTransactionCardPresentDTO() {
        super();
    }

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

    /**
     * Fields are checked in declaration order and the first mismatch returns false; a field counts
     * as equal when both sides are null or its equals returns true.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The cast cannot fail here because the class check above guarantees o is exactly this
        // class.
        BackendExecuteTransactionCardPresentDTO dto = (BackendExecuteTransactionCardPresentDTO) o;

        if (paymentScheme != null ? !paymentScheme.equals(dto.paymentScheme) : dto.paymentScheme != null) {
            return false;
        }
        if (maskedAccountNumber != null ? !maskedAccountNumber.equals(dto.maskedAccountNumber) : dto.maskedAccountNumber != null) {
            return false;
        }
        if (maskedTrack2 != null ? !maskedTrack2.equals(dto.maskedTrack2) : dto.maskedTrack2 != null) {
            return false;
        }
        if (mode != null ? !mode.equals(dto.mode) : dto.mode != null) {
            return false;
        }
        if (fallbackReason != null ? !fallbackReason.equals(dto.fallbackReason) : dto.fallbackReason != null) {
            return false;
        }
        if (iccData != null ? !iccData.equals(dto.iccData) : dto.iccData != null) {
            return false;
        }
        if (sred != null ? !sred.equals(dto.sred) : dto.sred != null) {
            return false;
        }
        if (pin != null ? !pin.equals(dto.pin) : dto.pin != null) {
            return false;
        }
        if (mac != null ? !mac.equals(dto.mac) : dto.mac != null) {
            return false;
        }
        if (verificationMethod != null ? !verificationMethod.equals(dto.verificationMethod) : dto.verificationMethod != null) {
            return false;
        }
        if (reader != null ? !reader.equals(dto.reader) : dto.reader != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, with null counting as 0, and
        // int overflow wraps silently. For example, if only mode is set, result becomes
        // mode.hashCode() at this step's fourth field, and seven more multiplications by 31
        // follow, giving mode.hashCode() * 31^7 in int arithmetic. The field list matches equals
        // so equal objects always hash equally. A field added to one method must also be added to
        // the other.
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

    @Override
    public String toString() {
        // The string includes the masked account, masked track 2 and the encrypted blocks' own
        // toString output; iccData is wrapped in quotes while sred, pin, mac and reader are not.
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
