/*
 * Builds a receipt from line items and reads it back by key. Every item goes through putLineItem
 * into one insertion-ordered map, which backs the fixed-key getters, getReceiptLineItem and print.
 * The three add methods also append the item to a clearing, payment or merchant list, and these
 * lists are returned as read-only views. Two flags add signature and tip/total lines at the end of
 * the printed text, and getReceiptLineItemOrNullObject turns a missed lookup into an
 * EmptyReceiptLineItem.
 */
package io.mpos.receipt.impl;

import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReceiptImpl implements Receipt {

    /**
     * LinkedHashMap keeps the order in which keys were first added, which sets the order of print.
     * Putting an item under a key that is already present replaces the item but keeps the key's
     * original position.
     */
    private Map<ReceiptLineItemKey, ReceiptLineItem> lineItemsByKey;
    /**
     * The section lists are separate from the map and keep every item added. An item added twice
     * under one key therefore appears twice in its list, but only once in the map and in print,
     * where the later item wins.
     */
    private List<ReceiptLineItem> clearingLineItems;
    private List<ReceiptLineItem> paymentLineItems;
    private List<ReceiptLineItem> merchantLineItems;
    private boolean signatureLineRequired;
    private boolean tipLineRequired;

    public ReceiptImpl() {
        lineItemsByKey = new LinkedHashMap<>();
        clearingLineItems = new ArrayList<>();
        paymentLineItems = new ArrayList<>();
        merchantLineItems = new ArrayList<>();
    }

    @Override
    public final ReceiptLineItem getReceiptType() {
        return lineItemsByKey.get(ReceiptLineItemKey.RECEIPT_TYPE);
    }

    @Override
    public final ReceiptLineItem getTransactionType() {
        return lineItemsByKey.get(ReceiptLineItemKey.TRANSACTION_TYPE);
    }

    @Override
    public final ReceiptLineItem getSubject() {
        return lineItemsByKey.get(ReceiptLineItemKey.SUBJECT);
    }

    @Override
    public final ReceiptLineItem getIdentifier() {
        return lineItemsByKey.get(ReceiptLineItemKey.IDENTIFIER);
    }

    @Override
    public final ReceiptLineItem getAmountAndCurrency() {
        return lineItemsByKey.get(ReceiptLineItemKey.AMOUNT_AND_CURRENCY);
    }

    @Override
    public final ReceiptLineItem getDate() {
        return lineItemsByKey.get(ReceiptLineItemKey.DATE);
    }

    @Override
    public final ReceiptLineItem getTime() {
        return lineItemsByKey.get(ReceiptLineItemKey.TIME);
    }

    @Override
    public final ReceiptLineItem getStatusText() {
        return lineItemsByKey.get(ReceiptLineItemKey.STATUS_TEXT);
    }

    @Override
    public final ReceiptLineItem getDccConvertedAmountAndCurrency() {
        return lineItemsByKey.get(ReceiptLineItemKey.DCC_CONVERTED_AMOUNT_AND_CURRENCY);
    }

    @Override
    public final ReceiptLineItem getDccConversionRate() {
        return lineItemsByKey.get(ReceiptLineItemKey.DCC_CONVERSION_RATE);
    }

    @Override
    public final ReceiptLineItem getDccDisclaimer() {
        return lineItemsByKey.get(ReceiptLineItemKey.DCC_DISCLAIMER);
    }

    @Override
    public final boolean isSignatureLineRequired() {
        return signatureLineRequired;
    }

    @Override
    public final boolean isTipLineRequired() {
        return tipLineRequired;
    }

    @Override
    public final List<ReceiptLineItem> getClearingDetails() {
        // A read-only view of the live list, not a copy, so items added after the call also appear
        // in a view returned earlier.
        return Collections.unmodifiableList(clearingLineItems);
    }

    @Override
    public final List<ReceiptLineItem> getPaymentDetails() {
        return Collections.unmodifiableList(paymentLineItems);
    }

    @Override
    public final List<ReceiptLineItem> getMerchantDetails() {
        return Collections.unmodifiableList(merchantLineItems);
    }

    @Override
    public final ReceiptLineItem getReceiptLineItem(final ReceiptLineItemKey key) {
        // A null key returns null without a map lookup.
        if (key == null) {
            return null;
        } else {
            return lineItemsByKey.get(key);
        }
    }

    /**
     * Prints every stored item, whichever section it came from, one per line in key insertion
     * order, followed by the optional signature and tip/total lines.
     */
    @Override
    public final String print() {
        StringBuilder receiptString = new StringBuilder();
        for (final ReceiptLineItem item : lineItemsByKey.values()) {
            // A null or empty label or value is skipped, but the newline is always written, so an
            // item with neither prints as an empty line. Example: label "Amount" and value "10.00
            // EUR" give "Amount:\t10.00 EUR\n".
            if (item.getLabel() != null && item.getLabel().length() > 0) {
                receiptString.append(item.getLabel()).append(":\t");
            }

            if (item.getValue() != null && item.getValue().length() > 0) {
                receiptString.append(item.getValue());
            }
            receiptString.append("\n");

        }
        // The signature and tip blocks are appended only after all item lines.
        if (isSignatureLineRequired()) {
            receiptString.append("\nSIGNATURE: _________________\n");
        }
        if (isTipLineRequired()) {
            receiptString.append("\nTIP   : ___________________\n ");
            receiptString.append("\nTOTAL : ___________________\n ");
        }
        return receiptString.toString();
    }

    /**
     * Never returns null: a missing or null key gives a new EmptyReceiptLineItem with that key,
     * created afresh on each call.
     */
    @Override
    public final ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey key) {
        ReceiptLineItem receiptLineItem;
        receiptLineItem = getReceiptLineItem(key);

        if (receiptLineItem != null) {
            return receiptLineItem;
        } else {
            return new EmptyReceiptLineItem(key);
        }
    }

    /**
     * A null lineItem throws NullPointerException at getKey. An item whose key is null is stored
     * under the null key, which no getter can reach because getReceiptLineItem returns null for a
     * null key, so it only shows up in print.
     */
    public final void putLineItem(final ReceiptLineItem lineItem) {
        lineItemsByKey.put(lineItem.getKey(), lineItem);
    }

    /**
     * Adds the item both to the keyed map and to the clearing list, so it can be looked up by key,
     * is listed in its section and is printed. The payment and merchant add methods do the same
     * for their own lists.
     */
    public final void addClearingLineItem(final ReceiptLineItem lineItem) {
        putLineItem(lineItem);
        clearingLineItems.add(lineItem);
    }

    public final void addPaymentLineItem(final ReceiptLineItem lineItem) {
        putLineItem(lineItem);
        paymentLineItems.add(lineItem);
    }

    public final void addMerchantLineItem(final ReceiptLineItem lineItem) {
        putLineItem(lineItem);
        merchantLineItems.add(lineItem);
    }

    public final void setSignatureLineRequired(boolean signatureLineRequired) {
        this.signatureLineRequired = signatureLineRequired;
    }

    public final void setTipLineRequired(boolean tipLineRequired) {
        this.tipLineRequired = tipLineRequired;
    }

}
