/*
 * Declares the read surface of a payment transaction, covering amounts, status, identifiers,
 * timestamp, location, receipts and nested detail objects. Only the subject, the custom identifier
 * and the location have setters.
 */
package io.mpos.transactions;

import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

public interface Transaction {
    BigDecimal getAmount();

    Currency getCurrency();

    String getSubject();
    
    void setSubject(String subject);

    String getStatementDescriptor();

    TransactionType getType();

    boolean isCaptured();

    TransactionDetails getDetails();

    PaymentDetails getPaymentDetails();

    RefundDetails getRefundDetails();

    ProcessingDetails getProcessingDetails();

    ClearingDetails getClearingDetails();

    CardDetails getCardDetails();

    ShopperDetails getShopperDetails();

    TransactionState getState();

    TransactionStatus getStatus();

    TransactionStatusDetails getStatusDetails();

    MposError getError();

    String getGroupIdentifier();

    String getIdentifier();

    String getSessionIdentifier();

    String getReferencedTransactionIdentifier();

    void setCustomIdentifier(String customIdentifier);
    
    String getCustomIdentifier();

    long getCreatedTimestamp();

    LocationInformation getLocationInformation();

    @Deprecated
    void setLocationInformation(LocationInformation locationInformation);

    /**
     * The non-deprecated way to set the location takes coordinates and accuracy as doubles instead
     * of a LocationInformation object.
     */
    void setLocationInformation(double latitude, double longitude, double accuracy);

    boolean canBeAborted();

    Receipt getMerchantReceipt();

    Receipt getCustomerReceipt();
}
