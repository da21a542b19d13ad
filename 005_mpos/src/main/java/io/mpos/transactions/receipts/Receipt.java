package io.mpos.transactions.receipts;

import java.io.Serializable;
import java.util.List;

/**
 * A receipt that represents the details of the associated transaction.
 */
public interface Receipt extends Serializable {

    /**
     * Gets the receipt type.
     * @return the receipt type
     */
    ReceiptLineItem getReceiptType();

    /**
     * Gets the transaction type.
     * @return the transaction type
     */
    ReceiptLineItem getTransactionType();

    /**
     * Gets the subject of the transaction.
     * @return the subject
     */
    ReceiptLineItem getSubject();

    /**
     * Gets the identifier by the transaction.
     * @return the identifier
     */
    ReceiptLineItem getIdentifier();


    /**
     * Gets the amount and currency by the transaction.
     * @return the amount and currency
     */
    ReceiptLineItem getAmountAndCurrency();

    /**
     * Gets the date the transaction was performed.
     * @return the date
     */
    ReceiptLineItem getDate();

    /**
     * Gets the time the transaction was performed.
     * @return the time
     */
    ReceiptLineItem getTime();

    /**
     * Gets the status of the transaction.
     * @return the status
     */
    ReceiptLineItem getStatusText();

    /**
     * Gets the amount and currency the transaction was converted with Dynamic Currency Conversion (DCC).
     * @return the amount and currency converted
     */
    ReceiptLineItem getDccConvertedAmountAndCurrency();

    /**
     * Gets the conversion rate with Dynamic Currency Conversion (DCC).
     * @return the conversion rate
     */
    ReceiptLineItem getDccConversionRate();

    /**
     * Gets the disclaimer text with Dynamic Currency Conversion (DCC).
     * @return the disclaimer text
     */
    ReceiptLineItem getDccDisclaimer();

    /**
     * Returns {@code true} if the receipt requires a signature line.
     * @return {@code true} if the signature line should be printed, otherwise {@code false}.
     */
    boolean isSignatureLineRequired();

    /**
     * Returns {@code true} if the receipt requires a tip line.
     * @return {@code true} if the tip line should be printed, otherwise {@code false}.
     */
    boolean isTipLineRequired();

    /**
     * Gets the clearing details of the transaction.
     * @return the clearing details as a list of receipt line items
     */
    List<ReceiptLineItem> getClearingDetails();

    /**
     * Gets the payment details of the transaction.
     * @return the payment details as a list of receipt line items
     */
    List<ReceiptLineItem> getPaymentDetails();

    /**
     * Gets the merchant details of the transaction.
     * @return the merchant details as a list of receipt line items
     */
    List<ReceiptLineItem> getMerchantDetails();

    /**
     * Gets the value from the receipt line item.
     * @param key the key of the receipt line item
     * @return the receipt line item for the given key or {@code null} if the key isn't available on this receipt
     */
    ReceiptLineItem getReceiptLineItem(ReceiptLineItemKey key);

    /**
     * Gets the value from the receipt line item.
     * @param key the key of the receipt line item
     * @return the receipt line item for the given key or a null object if the key isn't available on this receipt
     */
    ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey key);

    /**
     * Formats the receipt as a string.
     *
     * @return the receipt as formatted string
     */
    String print();
}
