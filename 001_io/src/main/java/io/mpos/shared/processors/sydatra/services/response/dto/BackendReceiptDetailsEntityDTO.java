/*
 * Holds the EMV part of the receipt details as four strings: application ID, application label,
 * terminal verification result and transaction status information. Equality and hashing cover all
 * four, so the entity can be compared directly or through the details object that contains it.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * The EMV part of the receipt details.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendReceiptDetailsEntityDTO {
    private String applicationID;
    private String applicationLabel;
    private String terminalVerificationResult;
    private String transactionStatusInformation;

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getTerminalVerificationResult() {
        return terminalVerificationResult;
    }

    public void setTerminalVerificationResult(String terminalVerificationResult) {
        this.terminalVerificationResult = terminalVerificationResult;
    }

    public String getTransactionStatusInformation() {
        return transactionStatusInformation;
    }

    public void setTransactionStatusInformation(String transactionStatusInformation) {
        this.transactionStatusInformation = transactionStatusInformation;
    }

    /**
     * Rejects any other runtime class, subclasses included, then compares the four strings
     * pairwise with Objects.equals. For example, two entities with label "CARD" and all other
     * fields null are equal, while one with an application ID set and one without it are not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackendReceiptDetailsEntityDTO that = (BackendReceiptDetailsEntityDTO) o;
        return Objects.equals(applicationID, that.applicationID)
                && Objects.equals(applicationLabel, that.applicationLabel)
                && Objects.equals(terminalVerificationResult, that.terminalVerificationResult)
                && Objects.equals(transactionStatusInformation, that.transactionStatusInformation);
    }

    /**
     * Hashes the same four fields as equals, in field order, so the hash stays consistent with
     * equality.
     */
    @Override
    public int hashCode() {
        return Objects.hash(applicationID, applicationLabel, terminalVerificationResult, transactionStatusInformation);
    }

    /**
     * Lists the fields in declaration order, and any unset field appears as null.
     */
    @Override
    public String toString() {
        return "BackendReceiptDetailsEntityDTO{" +
                "applicationID=" + applicationID +
                ", applicationLabel=" + applicationLabel +
                ", terminalVerificationResult=" + terminalVerificationResult +
                ", transactionStatusInformation=" + transactionStatusInformation +
                '}';
    }
}
