/*
 * Describes how a transaction was paid: scheme, source, customer verification, masked account and
 * track 2, cardholder name and ICC data. Jackson leaves out null fields when writing it. equals,
 * hashCode and toString use six of the seven fields and leave out maskedTrack2, so two instances
 * that differ only in maskedTrack2 are equal, hash alike and print alike.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendPaymentDetailsDTO {


    /**
     * The fields are package-private, so classes in this package can read and set them without
     * going through the accessors.
     */
    String scheme;
    String source;
    /**
     * customerVerification and iccData are nested DTOs, and their own equals and hashCode decide
     * how they compare inside this class.
     */
    BackendCustomerVerificationDTO customerVerification;
    String maskedAccount;
    String cardholderName;
    String maskedTrack2;
    BackendPaymentDetailsIccDataDTO iccData;


    public BackendPaymentDetailsDTO() {

    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public BackendCustomerVerificationDTO getCustomerVerification() {
        return customerVerification;
    }

    public void setCustomerVerification(BackendCustomerVerificationDTO customerVerification) {
        this.customerVerification = customerVerification;
    }

    public String getMaskedAccount() {
        return maskedAccount;
    }

    public void setMaskedAccount(String maskedAccount) {
        this.maskedAccount = maskedAccount;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public BackendPaymentDetailsIccDataDTO getIccData() {
        return iccData;
    }

    public void setIccData(BackendPaymentDetailsIccDataDTO iccData) {
        this.iccData = iccData;
    }

    public String getMaskedTrack2() {
        return maskedTrack2;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        this.maskedTrack2 = maskedTrack2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass check means a subclass instance never equals a BackendPaymentDetailsDTO,
        // even when the field values are the same.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        BackendPaymentDetailsDTO other = (BackendPaymentDetailsDTO) obj;

        // Fields are compared null-safely in alphabetical order, starting with cardholderName, and
        // the first mismatch returns false.
        if (cardholderName != null ? !cardholderName.equals(other.cardholderName) : other.cardholderName != null) {
            return false;
        }
        if (customerVerification != null ? !customerVerification.equals(other.customerVerification) : other.customerVerification != null) {
            return false;
        }
        if (iccData != null ? !iccData.equals(other.iccData) : other.iccData != null) {
            return false;
        }
        if (maskedAccount != null ? !maskedAccount.equals(other.maskedAccount) : other.maskedAccount != null) {
            return false;
        }
        if (scheme != null ? !scheme.equals(other.scheme) : other.scheme != null) {
            return false;
        }
        if (source != null ? !source.equals(other.source) : other.source != null) {
            return false;
        }


        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the hash of scheme, then folds in source, customerVerification,
        // maskedAccount, cardholderName and iccData by 31. Example: with only source set, at hash
        // 3, the result is 3*31^4 = 2770563.
        int result = scheme != null ? scheme.hashCode() : 0;
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (customerVerification != null ? customerVerification.hashCode() : 0);
        result = 31 * result + (maskedAccount != null ? maskedAccount.hashCode() : 0);
        result = 31 * result + (cardholderName != null ? cardholderName.hashCode() : 0);
        result = 31 * result + (iccData != null ? iccData.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // cardholderName and maskedAccount are printed as stored; maskedTrack2 is not printed at
        // all.
        return "BackendPaymentDetailsDTO{" +
                "scheme='" + scheme + '\'' +
                ", source='" + source + '\'' +
                ", customerVerification=" + customerVerification +
                ", maskedAccount='" + maskedAccount + '\'' +
                ", cardholderName='" + cardholderName + '\'' +
                ", iccData=" + iccData +
                '}';
    }
}
