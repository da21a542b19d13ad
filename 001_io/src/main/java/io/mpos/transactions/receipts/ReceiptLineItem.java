package io.mpos.transactions.receipts;

/**
 * One line of a receipt: its key, localized label and value.
 */
public interface ReceiptLineItem {

    ReceiptLineItemKey getKey();

    String getLabel();

    String getValue();
}
