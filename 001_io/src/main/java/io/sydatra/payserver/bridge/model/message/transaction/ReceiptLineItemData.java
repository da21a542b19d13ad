/*
 * Represents one receipt row as an SDK ReceiptLineItemKey plus two strings. All three fields start
 * null and are set only by their setters.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.transactions.receipts.ReceiptLineItemKey;

/**
 * One line of a receipt: its key, a label and a value.
 */
public class ReceiptLineItemData {
    /**
     * Only the key is an SDK type; label and value are free text stored as given.
     */
    private ReceiptLineItemKey key;
    private String label;
    private String value;

    public ReceiptLineItemKey getKey() {
        return key;
    }

    public void setKey(ReceiptLineItemKey key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints key, label and value unquoted, so a null label prints as null.
        return "ReceiptLineItemData{" +
                "key=" + key +
                ", label=" + label +
                ", value=" + value +
                '}';
    }
}
