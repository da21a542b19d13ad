package io.mpos.transactions;

import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

/**
 * The Transaction represents a combination of
 *
 * - a request to perform a specific financial action at a payment processor backend,
 * - the status of this action and
 * - associated information precaptured.
 *
 */
public interface Transaction {

    /**
     * Returns the amount set for the transaction.
     */
    BigDecimal getAmount();

    /**
     * Returns the currency set for the transaction.
     */
    Currency getCurrency();

    /**
     * Returns the subject set for the transaction.
     */
    String getSubject();

    /**
     * Returns the statement descriptor set for the transaction.
     */
    String getStatementDescriptor();


    /**
     * Returns the transactionType being created.
     */
    TransactionType getType();

    /**
     * Returns if the transaction is captured.
     */
    boolean isCaptured();

    /**
     * Returns additional TransactionDetails.
     */
    TransactionDetails getDetails();

    /**
     * Returns details about the payment related to the transaction.
     */
    PaymentDetails getPaymentDetails();

    /**
     * Returns details about the refund related to the transaction.
     */
    RefundDetails getRefundDetails();

    /**
     * Returns details about the captured transaction clearing.
     */
    ClearingDetails getClearingDetails();

    /**
     * Returns details about the card reading.
     */
    CardDetails getCardDetails();

    /**
     * Returns details about the shopper.
     */
    ShopperDetails getShopperDetails();

    /**
     * Returns the state of the transaction, e.g. being open or closed for further processing.
     */
    TransactionState getState();

    /**
     * Returns the status of the transaction, e.g. being approved or rejected.
     */
    TransactionStatus getStatus();

    /**
     * Returns details regarding the status included in the transaction.
     */
    TransactionStatusDetails getStatusDetails();

    /**
     * Returns an error set if the transaction cannot be processed.
     */
    MposError getError();

    /**
     * Returns the identifier of the transaction within the current session.
     */
    String getSessionIdentifier();

    /**
     * Returns the identifier originally assigned to the transaction. This can either be
     * assigned by the payment processor or the client using the SDK.
     */
    String getIdentifier();


    /**
     * Relates several transactions. Retrieves the identifier of the transaction called for the initialization of the transaction, e.g. if a reference transaction has
     * been used for the operation.
     */
    String getGroupIdentifier();


    /**
     * Returns the identifier of the source transaction being related to the transaction, e.g. if a reference transaction has
     * been used for the operation.
     */
    String getReferencedTransactionIdentifier();

    /**
     * A custom identifier specified by the merchant.
     */
    String getCustomIdentifier();

    /**
     * Indicates when the transaction object has been created.
     */
    long getCreatedTimestamp();

    /**
     * Provides additional useful details regarding the processing of the transaction.
     */
    ProcessingDetails getProcessingDetails();

    /**
     * Returns if the current transaction process can be aborted. Aborting the transaction process is possible up to a point where the transaction process
     * is committing to the processing host (in such a case, <tt>canBeAborted()</tt> will return <tt>false</tt>.
     */
    boolean canBeAborted();

    /**
     * Return a receipt containing information to be printed on a receipt for the merchant. Returns null if not supported by the SDK configuration.
     * Provides default formatting including line breaks.
     */
    Receipt getMerchantReceipt();

    /**
     * Return a receipt containing information to be printed on a receipt for the customer. Returns null if not supported by the SDK configuration.
     * Provides default formatting including line breaks.
     */
    Receipt getCustomerReceipt();

}
