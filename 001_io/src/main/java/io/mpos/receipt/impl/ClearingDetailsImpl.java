/*
 * Mutable holder for a receipt's clearing details. Its eight fields are read through the
 * ClearingDetails getters and written either one by one through the setters or all together
 * through copyFrom. Nothing is validated or defaulted, so a getter returns null until its setter
 * or copyFrom has filled the field.
 */
package io.mpos.receipt.impl;

import io.mpos.transactions.receipts.ClearingDetails;

import java.util.Date;

public final class ClearingDetailsImpl implements ClearingDetails {

    private String institute;
    private String transactionIdentifier;
    private String originalTransactionIdentifier;
    /**
     * Stored by reference: the Date passed to the setter or read in copyFrom is shared, so
     * changing that Date later also changes this object's value.
     */
    private Date completed;
    private String authorizationCode;
    private String merchantId;
    private String terminalId;
    private String statusText;

    @Override
    public final String getInstitute() {
        return this.institute;
    }

    @Override
    public final String getTransactionIdentifier() {
        return this.transactionIdentifier;
    }

    @Override
    public final String getOriginalTransactionIdentifier() {

        return this.originalTransactionIdentifier;
    }

    @Override
    public final Date getCompleted() {
        return this.completed;
    }

    @Override
    public final String getAuthorizationCode() {

        return this.authorizationCode;
    }

    @Override
    public final String getMerchantId() {
        return this.merchantId;
    }

    @Override
    public final String getTerminalId() {
        return this.terminalId;
    }

    @Override
    public final String getStatusText() {
        return this.statusText;
    }

    public final void setInstitute(String institute) {
        this.institute = institute;
    }

    public final void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    public final void setOriginalTransactionIdentifier(String originalTransactionIdentifier) {
        this.originalTransactionIdentifier = originalTransactionIdentifier;
    }

    public final void setCompleted(Date completed) {
        this.completed = completed;
    }

    public final void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public final void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public final void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Overwrites every field with the source's values, nulls included, so it replaces the current
     * details instead of merging with them. A null original throws NullPointerException at the
     * first getter call, and the completed Date is shared rather than cloned.
     */
    public final void copyFrom(final ClearingDetails original) {
        this.institute = original.getInstitute();
        this.transactionIdentifier  = original.getTransactionIdentifier();
        this.originalTransactionIdentifier = original.getOriginalTransactionIdentifier();
        this.completed = original.getCompleted();
        this.authorizationCode = original.getAuthorizationCode();
        this.merchantId = original.getMerchantId();
        this.terminalId = original.getTerminalId();
        this.statusText = original.getStatusText();
    }
}
