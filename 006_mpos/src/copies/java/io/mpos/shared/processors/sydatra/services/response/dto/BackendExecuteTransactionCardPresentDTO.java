/*
 * Mutable Jackson bean holding the card-present part of a transaction: scheme, masked account and
 * track data, mode and fallback reason, ICC data, three encrypted blocks, verification method,
 * expiry, reader data, bypassed verification methods and a shopper AID selection flag. The
 * class-level NON_NULL rule shapes what gets written as JSON. equals, hashCode and toString all
 * cover the same fifteen fields, so two instances built from the same values compare equal and
 * hash alike.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Set;

/**
 * Jackson leaves out any field that is null when writing JSON; shopperAidSelection is a primitive
 * boolean, so it is written every time, false included.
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
     * sred, pin and mac share one type, so only the property name derived from each getter tells
     * them apart in JSON.
     */
    private BackendExecuteTransactionEncryptedDataDTO sred;
    private BackendExecuteTransactionEncryptedDataDTO pin;
    private BackendExecuteTransactionEncryptedDataDTO mac;
    private String verificationMethod;
    private String expiryMonth;
    private String expiryYear;
    private BackendExecuteTransactionReaderDataDTO reader;
    /**
     * Compared with Set.equals in equals, so element order never matters: {"A","B"} equals
     * {"B","A"}, and an empty set is not equal to null.
     */
    private Set<String> bypassedVerificationMethods;
    /**
     * Stays false when never set or when incoming JSON lacks the property, because nothing calls
     * the setter in that case.
     */
    private boolean shopperAidSelection;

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

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setVerificationMethod(String verificationMethod) {
        this.verificationMethod = verificationMethod;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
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

    public void setBypassedVerificationMethods(Set<String> bypassedVerificationMethods) {
        this.bypassedVerificationMethods = bypassedVerificationMethods;
    }

    /**
     * The is-prefix on a boolean getter still maps to the JSON property name shopperAidSelection
     * under bean naming rules.
     */
    public boolean isShopperAidSelection() {
        return shopperAidSelection;
    }

    public void setShopperAidSelection(boolean shopperAidSelection) {
        this.shopperAidSelection = shopperAidSelection;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal to this one;
     * nested DTOs are compared through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackendExecuteTransactionCardPresentDTO dto = (BackendExecuteTransactionCardPresentDTO) o;

        // The primitive flag is checked first because it needs no null handling.
        if (shopperAidSelection != dto.shopperAidSelection) {
            return false;
        }
        // Null-safe pattern used for every reference field: two nulls count as equal, null against
        // a value does not.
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
        if (expiryMonth != null ? !expiryMonth.equals(dto.expiryMonth) : dto.expiryMonth != null) {
            return false;
        }
        if (expiryYear != null ? !expiryYear.equals(dto.expiryYear) : dto.expiryYear != null) {
            return false;
        }
        if (reader != null ? !reader.equals(dto.reader) : dto.reader != null) {
            return false;
        }
        // The last field's comparison is returned directly instead of ending in return true.
        return bypassedVerificationMethods != null ? bypassedVerificationMethods.equals(dto.bypassedVerificationMethods) : dto.bypassedVerificationMethods == null;
    }

    /**
     * Uses the same fields as equals, so equal objects get equal hashes; each null adds 0. With
     * every field null and the flag false the result is 0, and with only the flag true it is 1.
     * Changing any field after the object is used as a hash key changes its hash.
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
        result = 31 * result + (expiryMonth != null ? expiryMonth.hashCode() : 0);
        result = 31 * result + (expiryYear != null ? expiryYear.hashCode() : 0);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        result = 31 * result + (bypassedVerificationMethods != null ? bypassedVerificationMethods.hashCode() : 0);
        // true adds 1 and false adds 0, after the running total is multiplied by 31.
        result = 31 * result + (shopperAidSelection ? 1 : 0);
        return result;
    }

    /**
     * String fields are wrapped in single quotes, so a null one prints as 'null'. Nested DTOs and
     * the set print through their own toString.
     */
    @Override
    public String toString() {
        return "BackendExecuteTransactionCardPresentDTO{" +
                "paymentScheme='" + paymentScheme + '\'' +
                ", maskedAccountNumber='" + maskedAccountNumber + '\'' +
                ", maskedTrack2='" + maskedTrack2 + '\'' +
                ", mode='" + mode + '\'' +
                ", fallbackReason='" + fallbackReason + '\'' +
                ", iccData=" + iccData +
                ", sred=" + sred +
                ", pin=" + pin +
                ", mac=" + mac +
                ", verificationMethod='" + verificationMethod + '\'' +
                ", expiryMonth='" + expiryMonth + '\'' +
                ", expiryYear='" + expiryYear + '\'' +
                ", reader=" + reader +
                ", bypassedVerificationMethods=" + bypassedVerificationMethods +
                ", shopperAidSelection=" + shopperAidSelection +
                '}';
    }
}
