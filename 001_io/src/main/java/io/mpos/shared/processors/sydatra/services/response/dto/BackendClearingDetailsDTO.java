/*
 * Holds what the clearing returned for a transaction: authorization code, completion time,
 * institute, merchant and terminal ids, status text, and the transaction identifier together with
 * the original one it refers to. Every field is optional and is set by Jackson from the matching
 * key; null fields are left out when written. Only completed is typed, as a java.util.Date, and
 * every other field is a plain string.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

/**
 * Clearing details of a transaction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendClearingDetailsDTO {
    private String authorizationCode;
    /**
     * With BackendObjectMapper, WRITE_DATES_AS_TIMESTAMPS is off, so this date is written as ISO
     * 8601 text rather than epoch milliseconds. The getter and setter pass the same mutable Date
     * instance, so changing that object elsewhere also changes this DTO.
     */
    private Date completed;
    private String institute;
    private String merchantId;
    private String originalTransactionIdentifier;
    private String statusText;
    private String terminalId;
    private String transactionIdentifier;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public Date getCompleted() {
        return completed;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public String getInstitute() {
        return institute;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getOriginalTransactionIdentifier() {
        return originalTransactionIdentifier;
    }

    public void setOriginalTransactionIdentifier(String originalTransactionIdentifier) {
        this.originalTransactionIdentifier = originalTransactionIdentifier;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    @Override
    public String toString() {
        // Prints completed through Date.toString, which uses the JVM's default time zone rather
        // than the ISO form used in the JSON.
        return "BackendClearingDetailsDTO{" +
                "authorizationCode=" + authorizationCode +
                ", completed=" + completed +
                ", institute=" + institute +
                ", merchantId=" + merchantId +
                ", originalTransactionIdentifier=" + originalTransactionIdentifier +
                ", statusText=" + statusText +
                ", terminalId=" + terminalId +
                ", transactionIdentifier=" + transactionIdentifier +
                '}';
    }
}
