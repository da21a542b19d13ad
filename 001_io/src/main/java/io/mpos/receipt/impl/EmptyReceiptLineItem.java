/*
 * Null-object line item that holds only a key and returns null for both label and value, so a
 * missing receipt line can be handled like a present one.
 * ReceiptImpl.getReceiptLineItemOrNullObject creates it for keys that have no stored item.
 */
package io.mpos.receipt.impl;

import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

public final class EmptyReceiptLineItem implements ReceiptLineItem {

    private ReceiptLineItemKey key;

    public EmptyReceiptLineItem(ReceiptLineItemKey key) {
        this.key = key;
    }

    @Override
    public final ReceiptLineItemKey getKey() {
        return key;
    }

    @Override
    public final String getLabel() {
        return null;
    }

    @Override
    public final String getValue() {
        return null;
    }
}
