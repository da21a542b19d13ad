/*
 * Mirrors a whole transaction as the backend returns it: eleven strings, an amount, a captured
 * flag, a creation date and eleven nested detail objects such as payment, refund, status, card and
 * shopper details. Every field has a plain getter and setter, which Jackson uses to fill and write
 * it, and class-level NON_NULL drops null fields on output. Nothing is checked or derived here.
 * Any field absent from the JSON stays null, except captured, which stays false. toString prints
 * all twenty-five fields and delegates to each nested object.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A transaction as the backend reports it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTransactionDTO {
    /**
     * The backend's own identifier. customIdentifier, groupIdentifier and
     * referencedTransactionIdentifier are separate strings, and this class enforces no link
     * between them.
     */
    private String identifier;
    private String customIdentifier;
    private String groupIdentifier;
    private String referencedTransactionIdentifier;
    /**
     * Stores the amount as a BigDecimal; this class applies no rounding or scale, and unlike the
     * tip-adjust body it has no custom serializer.
     */
    private BigDecimal amount;
    /**
     * Kept as a plain string here, while BackendRefundTransactionDTO types its currency as
     * Currency, so code that reads both must convert between the two forms.
     */
    private String currency;
    private String type;
    /**
     * Stored alongside type as a separate string; this class neither compares nor combines the
     * two.
     */
    private String internalTypeOverride;
    private String subject;
    private String statementDescriptor;
    private String status;
    /**
     * A primitive boolean can never be null, so NON_NULL never drops it and it is always written.
     * A response without the field leaves it false.
     */
    private boolean captured;
    /**
     * Parsing of the JSON date into a Date follows the ObjectMapper's date settings, not this
     * class.
     */
    private Date created;
    private String executeRoute;
    private BackendTransactionDetailsDTO details;
    private BackendPaymentDetailsDTO paymentDetails;
    private BackendProcessingDetailsDTO processingDetails;
    private BackendReceiptDetailsDTO receiptDetails;
    /**
     * Refund details nest further: BackendRefundDetailsDTO holds a list of
     * BackendRefundTransactionDTO, and each entry has its own amount, currency and status details.
     */
    private BackendRefundDetailsDTO refundDetails;
    private BackendClearingDetailsDTO clearingDetails;
    /**
     * Uses the same BackendStatusDetailsDTO type as each refund transaction, so statuses from both
     * levels can be compared with its equals.
     */
    private BackendStatusDetailsDTO statusDetails;
    private BackendCardDetailsDTO cardDetails;
    private BackendShopperDetailsDTO shopperDetails;
    /**
     * previousTransaction has its own DTO type rather than BackendTransactionDTO, so nesting does
     * not recurse through this class.
     */
    private BackendPreviousTransactionDTO previousTransaction;
    private BackendDccDTO dccDetails;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public String getGroupIdentifier() {
        return groupIdentifier;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInternalTypeOverride() {
        return internalTypeOverride;
    }

    public void setInternalTypeOverride(String internalTypeOverride) {
        this.internalTypeOverride = internalTypeOverride;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Named with is rather than get, which Jackson's bean rules still map to the property
     * captured.
     */
    public boolean isCaptured() {
        return captured;
    }

    /**
     * Setter for the primitive. A JSON null for captured cannot be stored here; whether reading
     * one fails or yields false depends on the mapper's settings.
     */
    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getExecuteRoute() {
        return executeRoute;
    }

    public void setExecuteRoute(String executeRoute) {
        this.executeRoute = executeRoute;
    }

    public BackendTransactionDetailsDTO getDetails() {
        return details;
    }

    public void setDetails(BackendTransactionDetailsDTO details) {
        this.details = details;
    }

    public BackendPaymentDetailsDTO getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(BackendPaymentDetailsDTO paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public BackendProcessingDetailsDTO getProcessingDetails() {
        return processingDetails;
    }

    public void setProcessingDetails(BackendProcessingDetailsDTO processingDetails) {
        this.processingDetails = processingDetails;
    }

    public BackendReceiptDetailsDTO getReceiptDetails() {
        return receiptDetails;
    }

    public void setReceiptDetails(BackendReceiptDetailsDTO receiptDetails) {
        this.receiptDetails = receiptDetails;
    }

    public BackendRefundDetailsDTO getRefundDetails() {
        return refundDetails;
    }

    public void setRefundDetails(BackendRefundDetailsDTO refundDetails) {
        this.refundDetails = refundDetails;
    }

    public BackendClearingDetailsDTO getClearingDetails() {
        return clearingDetails;
    }

    public void setClearingDetails(BackendClearingDetailsDTO clearingDetails) {
        this.clearingDetails = clearingDetails;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    public BackendCardDetailsDTO getCardDetails() {
        return cardDetails;
    }

    public void setCardDetails(BackendCardDetailsDTO cardDetails) {
        this.cardDetails = cardDetails;
    }

    public BackendShopperDetailsDTO getShopperDetails() {
        return shopperDetails;
    }

    public void setShopperDetails(BackendShopperDetailsDTO shopperDetails) {
        this.shopperDetails = shopperDetails;
    }

    public BackendPreviousTransactionDTO getPreviousTransaction() {
        return previousTransaction;
    }

    public void setPreviousTransaction(BackendPreviousTransactionDTO previousTransaction) {
        this.previousTransaction = previousTransaction;
    }

    public BackendDccDTO getDccDetails() {
        return dccDetails;
    }

    public void setDccDetails(BackendDccDTO dccDetails) {
        this.dccDetails = dccDetails;
    }

    @Override
    public String toString() {
        // String concatenation turns each null field into the text null, so the output never fails
        // on missing parts; nested objects print through their own toString.
        return "BackendTransactionDTO{" +
                "identifier=" + identifier +
                ", customIdentifier=" + customIdentifier +
                ", groupIdentifier=" + groupIdentifier +
                ", referencedTransactionIdentifier=" + referencedTransactionIdentifier +
                ", amount=" + amount +
                ", currency=" + currency +
                ", type=" + type +
                ", internalTypeOverride=" + internalTypeOverride +
                ", subject=" + subject +
                ", statementDescriptor=" + statementDescriptor +
                ", status=" + status +
                ", captured=" + captured +
                ", created=" + created +
                ", executeRoute=" + executeRoute +
                ", details=" + details +
                ", paymentDetails=" + paymentDetails +
                ", processingDetails=" + processingDetails +
                ", receiptDetails=" + receiptDetails +
                ", refundDetails=" + refundDetails +
                ", clearingDetails=" + clearingDetails +
                ", statusDetails=" + statusDetails +
                ", cardDetails=" + cardDetails +
                ", shopperDetails=" + shopperDetails +
                ", previousTransaction=" + previousTransaction +
                ", dccDetails=" + dccDetails +
                '}';
    }
}
