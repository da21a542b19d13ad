package io.mpos.transactions.receipts;

import java.io.Serializable;
import java.util.List;

/**
 * Extends Serializable, so a receipt can be written with Java serialization. Each implementation
 * must keep only serializable or transient fields, including any line items and lists it holds.
 * Otherwise writing fails with NotSerializableException at run time, not at compile time. Callers
 * that render a line without checking for a missing key should use the null-object lookup.
 */
public interface Receipt extends Serializable {

    /**
     * Returns the receipt type.
     */
    ReceiptLineItem getReceiptType();

    /**
     * Returns the transaction type.
     */
    ReceiptLineItem getTransactionType();

    /**
     * Returns the subject or transaction text.
     */
    ReceiptLineItem getSubject();

    /**
     * Returns the identifier or reference number of the transaction.
     */
    ReceiptLineItem getIdentifier();

    /**
     * Returns a ReceiptLineItem containing the transaction amount and currency used.
     */
    ReceiptLineItem getAmountAndCurrency();

    /**
     * Returns the date of the transaction in string format.
     */
    ReceiptLineItem getDate();

    /**
     * Returns the time of transaction in string format.
     */
    ReceiptLineItem getTime();

    /**
     * Returns the transaction result in string format.
     */
    ReceiptLineItem getStatusText();

    /**
     * Returns true if a signature line should be printed and false if not.
     */
    boolean isSignatureLineRequired();

    /**
     * Returns a list of receipt line items containing the clearing details.
     */
    List<ReceiptLineItem> getClearingDetails();

    /**
     * Returns a list of receipt line items containing additional payment information.
     */
    List<ReceiptLineItem> getPaymentDetails();

    /**
     * Returns a list of receipt line items containing the merchant details.
     */
    List<ReceiptLineItem> getMerchantDetails();

    /**
     * Returns a receipt line item by its associated key.
     * If one is not found, a null object will not be returned, rather null.
     */
    ReceiptLineItem getReceiptLineItem(ReceiptLineItemKey key);

    /**
     * Returns a receipt line item by its associated key.
     * Guaranteed not to return null. If the requested option is not found a null object will be returned.
     */
    ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey key);

    /**
     * Returns the complete receipt in a string format.
     */
    String print();
}
