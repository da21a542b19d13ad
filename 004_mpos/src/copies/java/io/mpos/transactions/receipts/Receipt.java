package io.mpos.transactions.receipts;

import java.io.Serializable;
import java.util.List;

/**
 * Getting Receipt Data.
 */
public interface Receipt extends Serializable {

  /**
   * Returns a receipt line item with the type of the receipt.
   *
   * @return a receipt line item with the type of the receipt
   */
  ReceiptLineItem getReceiptType();

  /**
   * Returns a receipt line item with the name of the transaction.
   *
   * @return a receipt line item with the name of the transaction
   */
  ReceiptLineItem getTransactionType();

  /**
   * Returns a receipt line item with the subject of the transaction.
   *
   * @return a receipt line item with the subject of the transaction
   */
  ReceiptLineItem getSubject();

  /**
   * Returns a receipt line item with an identifier.
   *
   * @return a the receipt line item with an identifier
   */
  ReceiptLineItem getIdentifier();

  /**
   * Returns a receipt line item with the amount and currency.
   *
   * @return a receipt line item with the amount and currency.
   */
  ReceiptLineItem getAmountAndCurrency();

  /**
   * Returns a receipt line item with the date (without time).
   *
   * @return a receipt line item with the date.
   */
  ReceiptLineItem getDate();

  /**
   * Returns a receipt line item with the time (hours, minutes, seconds).
   *
   * @return a receipt line item with the time (hours, minutes, seconds).
   */
  ReceiptLineItem getTime();

  /**
   * Returns a receipt line item with the transaction state.
   *
   * @return a receipt line item with the transaction state.
   */
  ReceiptLineItem getStatusText();

  /**
   * Returns a receipt line item with the amount and currency for the secondary currency for dynamic currency conversion (DCC).
   *
   * @return a receipt line item with the amount for the DCC currency.
   */
  ReceiptLineItem getDccConvertedAmountAndCurrency();

  /**
   * Returns a receipt line item with the exchange rate from the original currency to the secondary currency for dynamic currency conversion
   * (DCC).
   *
   * @return a receipt line item with the exchange rate for the DCC currency.
   */
  ReceiptLineItem getDccConversionRate();

  /**
   * Returns a receipt line item with disclaimer for dynamic currency conversion (DCC).
   *
   * @return a DCC disclaimer receipt line item.
   */
  ReceiptLineItem getDccDisclaimer();

  /**
   * Returns a receipt line item with markup percentage for dynamic currency conversion (DCC).
   *
   * @return a DCC markup percentage receipt line item.
   */
  ReceiptLineItem getDccMarkup();

  /**
   * Returns a boolean flag indicating whether a signature line is required.
   *
   * @return a boolean flag indicating whether a signature line is required
   */
  boolean isSignatureLineRequired();

  /**
   * Returns a boolean flag indicating whether a tip line is required.
   *
   * @return a boolean flag indicating whether a tip line is required
   */
  boolean isTipLineRequired();

  /**
   * Returns a list of receipt line items with details about the clearing of the associated transaction.
   *
   * @return a list of receipt line items with clearing details
   */
  List<ReceiptLineItem> getClearingDetails();

  /**
   * Returns a list of receipt line items with details about payment of the associated transaction.
   *
   * @return a list of receipt line items with payment details
   */
  List<ReceiptLineItem> getPaymentDetails();

  /**
   * Returns a list of receipt line items with details about the merchant.
   *
   * @return a list of receipt line items with merchant details
   */
  List<ReceiptLineItem> getMerchantDetails();

  /**
   * Returns a single receipt line item for given receipt item key.
   *
   * @param receiptItemKey to identify the receipt line item
   * @return a receipt line item for the given key or {@code null} if this receipt has no receipt item available with matching key
   * @see #getReceiptLineItemOrNullObject(ReceiptLineItemKey key)
   */
  ReceiptLineItem getReceiptLineItem(ReceiptLineItemKey receiptItemKey);

  /**
   * Returns a single receipt line item for given receipt item key.
   *
   * @param receiptItemKey to identify the receipt line item
   * @return a receipt line item for the given key or a null object {@code ReceiptLineItem} if this receipt has no receipt item available
   * with matching key
   * @see #getReceiptLineItem(ReceiptLineItemKey key)
   */
  ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey receiptItemKey);

  /**
   * Returns a plain text receipt.
   *
   * @return a plain text receipt
   */
  String print();
}
