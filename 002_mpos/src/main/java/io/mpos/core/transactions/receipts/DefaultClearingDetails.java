/*
 * Holds a transaction's clearing data: institute, transaction and original identifiers, completion
 * time, authorization code, merchant and terminal ids, and status text. The fields have package
 * access, so code in this package can set them directly as well as through the setters. copyFrom
 * fills this holder from any ClearingDetails, so it can be filled from another implementation.
 */
package io.mpos.core.transactions.receipts;

import io.mpos.transactions.receipts.ClearingDetails;

import java.util.Date;

public class DefaultClearingDetails implements ClearingDetails {
    String institute;
    String transactionIdentifier;
    String originalTransactionIdentifier;
    /**
     * setCompleted and getCompleted pass this Date by reference, so a caller that later changes
     * that Date object changes the value held here.
     */
    Date completed;
    String authorizationCode;
    String merchantId;
    String terminalId;
    String statusText;

    @Override
    public String getInstitute() {
        return institute;
    }

    @Override
    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    @Override
    public String getOriginalTransactionIdentifier() {
        return originalTransactionIdentifier;
    }

    @Override
    public Date getCompleted() {
        return completed;
    }

    @Override
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public String getMerchantId() {
        return merchantId;
    }

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    @Override
    public String getStatusText() {
        return statusText;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    public void setOriginalTransactionIdentifier(String originalTransactionIdentifier) {
        this.originalTransactionIdentifier = originalTransactionIdentifier;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Every field is overwritten, including with nulls from the source, so this replaces the
     * contents rather than merging them. A null argument throws NullPointerException.
     */
    public void copyFrom(ClearingDetails clearingDetails) {
        this.institute = clearingDetails.getInstitute();
        this.transactionIdentifier = clearingDetails.getTransactionIdentifier();
        this.originalTransactionIdentifier = clearingDetails.getOriginalTransactionIdentifier();
        this.completed = clearingDetails.getCompleted();
        this.authorizationCode = clearingDetails.getAuthorizationCode();
        this.merchantId = clearingDetails.getMerchantId();
        this.terminalId = clearingDetails.getTerminalId();
        this.statusText = clearingDetails.getStatusText();
    }
}
