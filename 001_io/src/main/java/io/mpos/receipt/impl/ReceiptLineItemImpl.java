/*
 * Immutable receipt line with a key, a label and a value, all set once by the constructor and read
 * only through getters. Any of the three may be null; ReceiptImpl.print skips a null or empty
 * label or value, and ReceiptImpl.putLineItem files the item under its key.
 */
package io.mpos.receipt.impl;

import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

public final class ReceiptLineItemImpl implements ReceiptLineItem {

    private ReceiptLineItemKey key;
    private String label;
    private String value;

    public ReceiptLineItemImpl(ReceiptLineItemKey key, String label, String value) {
        this.key = key;
        this.label = label;
        this.value = value;
    }

    @Override
    public final ReceiptLineItemKey getKey() {
        return key;
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final String getValue() {
        return value;
    }
}
