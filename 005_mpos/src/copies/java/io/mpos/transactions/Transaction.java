package io.mpos.transactions;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;
import java.util.TimeZone;

/**
 * The interface is the main representation of a generic transaction. It could be a payment or a refund request.
 */
public interface Transaction {

    /**
     * Retrieves the original initiated amount for the requested transaction.
     * <p/>
     * Together with {@link TransactionDetails#getIncludedTipAmount()} it describes the gross amount when a tip
     * has been included.
     *
     * @return The amount for the requested transaction.
     */
    BigDecimal getAmount();

    /**
     * The currency of the requested and executed payment transaction.
     *
     * @return The currency enumeration
     */
    Currency getCurrency();

    /**
     * The transaction subject.
     *
     * @return The subject.
     */
    String getSubject();

    /**
     * Get the statementDescriptor, i.e. the label displayed to the card holder in its card statement.
     *
     * @return The statement descriptor or null.
     */
    String getStatementDescriptor();

    /**
     * The transaction type of the current transaction.
     *
     * @return The transaction type.
     * @see TransactionType
     */
    TransactionType getType();

    /**
     * The mode of the transaction if it is supposed to be a test or production payment.
     *
     * @return Get the transaction mode.
     * @see TransactionMode
     */
    TransactionMode getMode();

    /**
     * The flag to determine if the current transaction has been captured already.
     *
     * @return If the transaction was captured.
     */
    boolean isCaptured();

    /**
     * Gets additional information for a transaction.
     *
     * @return The transaction details.
     * @see TransactionDetails
     */
    TransactionDetails getDetails();

    /**
     * The details of the payment used for the transaction representation. Whether it is a refund or a payment.
     *
     * @return The payment details attached to the transaction.
     * @see PaymentDetails
     */
    PaymentDetails getPaymentDetails();

    /**
     * The details of the associated refund to this transaction.
     *
     * @return The refund details.
     * @see RefundDetails
     */
    RefundDetails getRefundDetails();

    /**
     * The details of a transaction which got settled.
     *
     * @return The transaction clearing details.
     * @see ClearingDetails
     */
    ClearingDetails getClearingDetails();

    /**
     * The card details if a card has been used for the transaction.
     *
     * @return The card details.
     * @see CardDetails
     */
    CardDetails getCardDetails();

    /**
     * The details of the shopper, if captured.
     *
     * @return The shopper details or null.
     */
    ShopperDetails getShopperDetails();

    /**
     * The interface for all DCC methods and fields.
     *
     * @return The DCC details.
     */
    DccDetails getDccDetails();

    /**
     * The details of the accessory involved.
     *
     * @return The current accessory used for the transaction.
     * @see AccessoryDetails
     */
    AccessoryDetails getAccessoryDetails();

    /**
     * The state of the transaction. Depending on the actual read state the application can make decisions on the
     * display of the different workflow containers and progress update.
     *
     * @return The current workflow state.
     * @see TransactionState
     */
    TransactionState getState();

    /**
     * The status of the transaction gives the overall success or failure information.
     *
     * @return The status of the transaction.
     * @see TransactionStatus
     */
    TransactionStatus getStatus();

    /**
     * More details on the current transaction status.
     *
     * @return The transaction status details.
     * @see TransactionStatusDetails
     */
    TransactionStatusDetails getStatusDetails();

    /**
     * The error object containing an error code for identifying the error as well as an error message for logging
     * purposes.
     * This object can be present if a transaction fails a certain step.
     *
     * @return The error if the transaction fails or null.
     * @see MposError
     */
    MposError getError();

    /**
     * The session identifier for the transaction / used for transaction reconciliation.
     *
     * @return The session identifier.
     */
    String getSessionIdentifier();

    /**
     * The identifier of the transaction.
     *
     * @return The transaction identifier.
     */
    String getIdentifier();

    /**
     * The identifier that related transactions can use to group them.
     *
     * @return The group identifier or null.
     */
    String getGroupIdentifier();

    /**
     * Get the transaction identification number of the initial payment request
     * to enable assignment of refunds to payment transactions.
     *
     * @return The identifier of the original payment transaction.
     */
    String getReferencedTransactionIdentifier();

    /**
     * The custom identifier sent to the PSP as own reference.
     *
     * @return The custom reference identifier.
     */
    String getCustomIdentifier();

    /**
     * The timestamp of the creation of the transaction.
     *
     * @return The creation Epoch time.
     */
    long getCreatedTimestamp();

    /**
     * The communication details for the networked transaction.
     *
     * @return The processing details.
     * @see ProcessingDetails
     */
    ProcessingDetails getProcessingDetails();

    /**
     * To determine whether a transaction can be aborted at the moment.
     *
     * @return If the payment can be aborted at this point in time.
     */
    boolean canBeAborted();

    /**
     * Represents the receipt layout for the merchant use cases. The interface {@link Receipt} allows retrieval of
     * receipt data together with further indicators to render the final receipt.
     *
     * @return The receipt interface to render the data into a receipt layout.
     */
    Receipt getMerchantReceipt();

    /**
     * Represents the receipt layout for the customer use cases. The interface {@link Receipt} allows retrieval of
     * receipt data together with further indicators to render the final receipt.
     *
     * @return The receipt interface to render the data into a receipt layout.
     */
    Receipt getCustomerReceipt();

    /**
     * Statements on the transaction verification.
     *
     * @return The transaction verification results.
     */
    TransactionVerificationResults getVerificationResults();

    /**
     * Returns the {@link TimeZone} in which the transaction was created.
     *
     * @return The {@link TimeZone}.
     */
    TimeZone getCreatedTimeZone();
}
