/*
 * Carries the content of one transaction receipt. It has single line items (type, amounts, date,
 * time, status, tip and conversion lines), three ordered lists of detail lines, and two flags for
 * signature and tip lines. All values are plain data set through setters, with no checks between
 * them. equals, hashCode and toString each cover every field, so any new field must be added to
 * all three to keep them consistent.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import java.util.List;

/**
 * The suppression only silences the IDE access-level inspection and has no runtime effect.
 */
@SuppressWarnings("WeakerAccess")
public class BackendTransactionReceiptDTO {

    /**
     * Each single line item may be null when the JSON omits it. No NON_NULL rule applies here, so
     * a null item is written as an explicit null key.
     */
    BackendReceiptLineItemDTO receiptType;
    BackendReceiptLineItemDTO transactionType;
    BackendReceiptLineItemDTO identifier;
    BackendReceiptLineItemDTO amountAndCurrency;
    BackendReceiptLineItemDTO date;
    BackendReceiptLineItemDTO time;
    BackendReceiptLineItemDTO statusText;
    BackendReceiptLineItemDTO subject;
    BackendReceiptLineItemDTO includedTipAmountAndCurrency;
    /**
     * Nothing in this class requires the conversion fields, or the included tip line, to be set
     * together or at all.
     */
    BackendReceiptLineItemDTO dccConvertedAmountAndCurrency;
    BackendReceiptLineItemDTO dccConversionRate;
    BackendReceiptLineItemDTO dccDisclaimer;

    /**
     * The lists keep their JSON order. equals uses List.equals, so the same items in another order
     * count as a different receipt.
     */
    List<BackendReceiptLineItemDTO> merchantDetails;
    List<BackendReceiptLineItemDTO> paymentDetails;
    List<BackendReceiptLineItemDTO> clearingDetails;

    /**
     * Both flags default to false when absent from the JSON, and unlike the line items they can
     * never be null.
     */
    boolean signatureLineRequired;
    boolean tipLineRequired;

    public BackendReceiptLineItemDTO getAmountAndCurrency() {
        return amountAndCurrency;
    }

    public void setAmountAndCurrency(BackendReceiptLineItemDTO amountAndCurrency) {
        this.amountAndCurrency = amountAndCurrency;
    }

    public BackendReceiptLineItemDTO getDate() {
        return date;
    }

    public void setDate(BackendReceiptLineItemDTO date) {
        this.date = date;
    }

    public List<BackendReceiptLineItemDTO> getClearingDetails() {
        return clearingDetails;
    }

    public void setClearingDetails(List<BackendReceiptLineItemDTO> clearingDetails) {
        this.clearingDetails = clearingDetails;
    }

    public BackendReceiptLineItemDTO getIdentifier() {
        return identifier;
    }

    public void setIdentifier(BackendReceiptLineItemDTO identifier) {
        this.identifier = identifier;
    }

    public List<BackendReceiptLineItemDTO> getMerchantDetails() {
        return merchantDetails;
    }

    public void setMerchantDetails(List<BackendReceiptLineItemDTO> merchantDetails) {
        this.merchantDetails = merchantDetails;
    }

    public List<BackendReceiptLineItemDTO> getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(List<BackendReceiptLineItemDTO> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public BackendReceiptLineItemDTO getReceiptType() {
        return receiptType;
    }

    public void setReceiptType(BackendReceiptLineItemDTO receiptType) {
        this.receiptType = receiptType;
    }

    public boolean isSignatureLineRequired() {
        return signatureLineRequired;
    }

    public void setSignatureLineRequired(boolean signatureLineRequired) {
        this.signatureLineRequired = signatureLineRequired;
    }

    public BackendReceiptLineItemDTO getStatusText() {
        return statusText;
    }

    public void setStatusText(BackendReceiptLineItemDTO statusText) {
        this.statusText = statusText;
    }

    public BackendReceiptLineItemDTO getSubject() {
        return subject;
    }

    public void setSubject(BackendReceiptLineItemDTO subject) {
        this.subject = subject;
    }

    public BackendReceiptLineItemDTO getTime() {
        return time;
    }

    public void setTime(BackendReceiptLineItemDTO time) {
        this.time = time;
    }

    public BackendReceiptLineItemDTO getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(BackendReceiptLineItemDTO transactionType) {
        this.transactionType = transactionType;
    }

    public boolean isTipLineRequired() {
        return tipLineRequired;
    }

    public void setTipLineRequired(boolean tipLineRequired) {
        this.tipLineRequired = tipLineRequired;
    }

    public BackendReceiptLineItemDTO getIncludedTipAmountAndCurrency() {
        return includedTipAmountAndCurrency;
    }

    public void setIncludedTipAmountAndCurrency(BackendReceiptLineItemDTO includedTipAmountAndCurrency) {
        this.includedTipAmountAndCurrency = includedTipAmountAndCurrency;
    }

    public BackendReceiptLineItemDTO getDccConvertedAmountAndCurrency() {
        return dccConvertedAmountAndCurrency;
    }

    public void setDccConvertedAmountAndCurrency(BackendReceiptLineItemDTO dccConvertedAmountAndCurrency) {
        this.dccConvertedAmountAndCurrency = dccConvertedAmountAndCurrency;
    }

    public BackendReceiptLineItemDTO getDccConversionRate() {
        return dccConversionRate;
    }

    public void setDccConversionRate(BackendReceiptLineItemDTO dccConversionRate) {
        this.dccConversionRate = dccConversionRate;
    }

    public BackendReceiptLineItemDTO getDccDisclaimer() {
        return dccDisclaimer;
    }

    public void setDccDisclaimer(BackendReceiptLineItemDTO dccDisclaimer) {
        this.dccDisclaimer = dccDisclaimer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionReceiptDTO dto = (BackendTransactionReceiptDTO) o;

        // The primitive flags are checked first, so a flag mismatch returns false without calling
        // any nested equals.
        if (signatureLineRequired != dto.signatureLineRequired) return false;
        if (tipLineRequired != dto.tipLineRequired) return false;
        // Nested items are compared with BackendReceiptLineItemDTO.equals, so receipt equality
        // depends on how that class defines it. A null field matches only a null field.
        if (receiptType != null ? !receiptType.equals(dto.receiptType) : dto.receiptType != null) return false;
        if (identifier != null ? !identifier.equals(dto.identifier) : dto.identifier != null) return false;
        if (amountAndCurrency != null ? !amountAndCurrency.equals(dto.amountAndCurrency) : dto.amountAndCurrency != null)
            return false;
        if (date != null ? !date.equals(dto.date) : dto.date != null) return false;
        if (statusText != null ? !statusText.equals(dto.statusText) : dto.statusText != null) return false;
        if (subject != null ? !subject.equals(dto.subject) : dto.subject != null) return false;
        if (time != null ? !time.equals(dto.time) : dto.time != null) return false;
        if (transactionType != null ? !transactionType.equals(dto.transactionType) : dto.transactionType != null)
            return false;
        if (includedTipAmountAndCurrency != null ? !includedTipAmountAndCurrency.equals(dto.includedTipAmountAndCurrency) : dto.includedTipAmountAndCurrency != null)
            return false;
        if (dccConvertedAmountAndCurrency != null ? !dccConvertedAmountAndCurrency.equals(dto.dccConvertedAmountAndCurrency) : dto.dccConvertedAmountAndCurrency != null)
            return false;
        if (dccConversionRate != null ? !dccConversionRate.equals(dto.dccConversionRate) : dto.dccConversionRate != null)
            return false;
        if (dccDisclaimer != null ? !dccDisclaimer.equals(dto.dccDisclaimer) : dto.dccDisclaimer != null)
            return false;
        if (merchantDetails != null ? !merchantDetails.equals(dto.merchantDetails) : dto.merchantDetails != null)
            return false;
        if (paymentDetails != null ? !paymentDetails.equals(dto.paymentDetails) : dto.paymentDetails != null)
            return false;
        return clearingDetails != null ? clearingDetails.equals(dto.clearingDetails) : dto.clearingDetails == null;

    }

    @Override
    public int hashCode() {
        // Fields are folded in a fixed order that differs from both the declaration order and
        // equals. Changing this order changes every hash value, but not which instances are equal.
        int result = receiptType != null ? receiptType.hashCode() : 0;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (amountAndCurrency != null ? amountAndCurrency.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (statusText != null ? statusText.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        result = 31 * result + (includedTipAmountAndCurrency != null ? includedTipAmountAndCurrency.hashCode() : 0);
        result = 31 * result + (dccConvertedAmountAndCurrency != null ? dccConvertedAmountAndCurrency.hashCode() : 0);
        result = 31 * result + (dccConversionRate != null ? dccConversionRate.hashCode() : 0);
        result = 31 * result + (dccDisclaimer != null ? dccDisclaimer.hashCode() : 0);
        result = 31 * result + (merchantDetails != null ? merchantDetails.hashCode() : 0);
        result = 31 * result + (paymentDetails != null ? paymentDetails.hashCode() : 0);
        result = 31 * result + (clearingDetails != null ? clearingDetails.hashCode() : 0);
        // The flags add 1 or 0. With every reference null, tipLineRequired alone gives 1 and
        // signatureLineRequired alone gives 31 * 1 + 0 = 31.
        result = 31 * result + (signatureLineRequired ? 1 : 0);
        result = 31 * result + (tipLineRequired ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Nested items and lists print through their own toString, in the same field order that
        // hashCode uses.
        return "BackendTransactionReceiptDTO{" +
                "receiptType=" + receiptType +
                ", identifier=" + identifier +
                ", amountAndCurrency=" + amountAndCurrency +
                ", date=" + date +
                ", statusText=" + statusText +
                ", subject=" + subject +
                ", time=" + time +
                ", transactionType=" + transactionType +
                ", includedTipAmountAndCurrency=" + includedTipAmountAndCurrency +
                ", dccConvertedAmountAndCurrency=" + dccConvertedAmountAndCurrency +
                ", dccConversionRate=" + dccConversionRate +
                ", dccDisclaimer=" + dccDisclaimer +
                ", merchantDetails=" + merchantDetails +
                ", paymentDetails=" + paymentDetails +
                ", clearingDetails=" + clearingDetails +
                ", signatureLineRequired=" + signatureLineRequired +
                ", tipLineRequired=" + tipLineRequired +
                '}';
    }
}
