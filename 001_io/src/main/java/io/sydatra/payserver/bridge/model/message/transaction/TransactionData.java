/*
 * Collects one transaction's data: amount and currency, text fields and identifiers, type, status,
 * mode, a capture flag and a creation timestamp. It also holds nested detail objects and two
 * ReceiptData receipts, one for the merchant and one for the customer. Each setter stores the
 * given reference as is, so nested objects are shared with whoever built them. toString joins the
 * fields together and delegates each nested object to its own toString.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

public class TransactionData {

    /**
     * BigDecimal keeps the exact decimal digits and scale. The amount carries no currency itself;
     * the currency is held in the separate currency field.
     */
    private BigDecimal amount;
    private Currency currency;
    private String subject;
    private String statementDescriptor;
    private TransactionType type;
    /**
     * Because this is a primitive, an unset value reads as false rather than null.
     */
    private boolean captured;
    /**
     * The detail objects (details, paymentDetails, refundDetails, cardDetails, shopperDetails,
     * dccDetails) may each be null, and toString prints null for any that are unset.
     */
    private TransactionDetailsData details;
    private PaymentDetailsData paymentDetails;
    private RefundDetailsData refundDetails;
    private TransactionStatus status;
    private String identifier;
    private String referencedTransactionIdentifier;
    private String customIdentifier;
    /**
     * Because this is a primitive long, an unset timestamp reads as 0, and this class alone cannot
     * tell that apart from a set value of 0.
     */
    private long createdTimestamp;
    private CardDetailsData cardDetails;
    private ShopperDetailsData shopperDetails;
    /**
     * The merchant and customer receipts are separate objects that this class never links, so each
     * must be filled on its own.
     */
    private ReceiptData merchantReceipt;
    private ReceiptData customerReceipt;
    private TransactionMode mode;
    private DccDetailsData dccDetails;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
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

    public TransactionType getType() {
        return type;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public TransactionDetailsData getDetails() {
        return details;
    }

    public void setDetails(TransactionDetailsData details) {
        this.details = details;
    }

    public PaymentDetailsData getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(PaymentDetailsData paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public RefundDetailsData getRefundDetails() {
        return refundDetails;
    }

    public void setRefundDetails(RefundDetailsData refundDetails) {
        this.refundDetails = refundDetails;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public CardDetailsData getCardDetails() {
        return cardDetails;
    }

    public void setCardDetails(CardDetailsData cardDetails) {
        this.cardDetails = cardDetails;
    }

    public ShopperDetailsData getShopperDetails() {
        return shopperDetails;
    }

    public void setShopperDetails(ShopperDetailsData shopperDetails) {
        this.shopperDetails = shopperDetails;
    }

    public ReceiptData getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(ReceiptData merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public ReceiptData getCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(ReceiptData customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public TransactionMode getMode() {
        return mode;
    }

    public void setMode(TransactionMode mode) {
        this.mode = mode;
    }

    public DccDetailsData getDccDetails() {
        return dccDetails;
    }

    public void setDccDetails(DccDetailsData dccDetails) {
        this.dccDetails = dccDetails;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null subject prints as subject='null'
        // and an empty one as subject=''. Other fields print without quotes.
        final StringBuilder sb = new StringBuilder("TransactionData{");
        sb.append("amount=").append(amount);
        sb.append(", currency=").append(currency);
        sb.append(", subject='").append(subject).append('\'');
        sb.append(", statementDescriptor='").append(statementDescriptor).append('\'');
        sb.append(", type=").append(type);
        sb.append(", captured=").append(captured);
        sb.append(", details=").append(details);
        sb.append(", paymentDetails=").append(paymentDetails);
        sb.append(", refundDetails=").append(refundDetails);
        sb.append(", status=").append(status);
        sb.append(", identifier='").append(identifier).append('\'');
        sb.append(", referencedTransactionIdentifier='").append(referencedTransactionIdentifier).append('\'');
        sb.append(", customIdentifier='").append(customIdentifier).append('\'');
        sb.append(", createdTimestamp=").append(createdTimestamp);
        sb.append(", cardDetails=").append(cardDetails);
        sb.append(", shopperDetails=").append(shopperDetails);
        // dccDetails is printed before the receipts, although it is declared after them, so the
        // output order differs from the field order.
        sb.append(", dccDetails=").append(dccDetails);
        // ReceiptData has no toString of its own, so each receipt prints in the default Object
        // form of class name and hash code rather than its lines. ReceiptData.print() gives the
        // receipt text.
        sb.append(", merchantReceipt=").append(merchantReceipt);
        sb.append(", customerReceipt=").append(customerReceipt);
        sb.append(", mode=").append(mode);
        sb.append('}');
        return sb.toString();
    }
}
