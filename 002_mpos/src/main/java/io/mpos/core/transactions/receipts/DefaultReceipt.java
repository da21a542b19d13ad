/*
 * Holds receipt line items in a map keyed by ReceiptLineItemKey, with separate lists for the
 * clearing, payment and merchant sections. Each add method stores the item in both the map and its
 * section list, so key lookups and section views return the same objects. The named getters are
 * key lookups that return null for absent items. getReceiptLineItemOrNullObject substitutes an
 * empty item instead. print renders every keyed item in the order first inserted, then a signature
 * line when required.
 */
package io.mpos.core.transactions.receipts;

import io.mpos.receipt.impl.EmptyReceiptLineItem;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DefaultReceipt implements Receipt {

    /**
     * In a LinkedHashMap, putting an existing key replaces the item but keeps the key's first
     * position, so print order follows the first insertion of each key.
     */
    Map<ReceiptLineItemKey, ReceiptLineItem> lineItemsByKey = new LinkedHashMap<ReceiptLineItemKey, ReceiptLineItem>();
    /**
     * A key added twice appears twice in its section list but only once, as the later item, in the
     * map.
     */
    List<ReceiptLineItem> clearingDetailItems = new ArrayList<ReceiptLineItem>();
    List<ReceiptLineItem> paymentDetailItems = new ArrayList<ReceiptLineItem>();
    List<ReceiptLineItem> merchantDetailItems = new ArrayList<ReceiptLineItem>();
    boolean signatureLineRequired;

    @Override
    public ReceiptLineItem getReceiptType() {
        return getReceiptLineItem(ReceiptLineItemKey.RECEIPT_TYPE);
    }

    @Override
    public ReceiptLineItem getTransactionType() {
        return getReceiptLineItem(ReceiptLineItemKey.TRANSACTION_TYPE);
    }

    @Override
    public ReceiptLineItem getSubject() {
        return getReceiptLineItem(ReceiptLineItemKey.SUBJECT);
    }

    @Override
    public ReceiptLineItem getIdentifier() {
        return getReceiptLineItem(ReceiptLineItemKey.IDENTIFIER);
    }

    @Override
    public ReceiptLineItem getAmountAndCurrency() {
        return getReceiptLineItem(ReceiptLineItemKey.AMOUNT_AND_CURRENCY);
    }

    @Override
    public ReceiptLineItem getDate() {
        return getReceiptLineItem(ReceiptLineItemKey.DATE);
    }

    @Override
    public ReceiptLineItem getTime() {
        return getReceiptLineItem(ReceiptLineItemKey.TIME);
    }

    @Override
    public ReceiptLineItem getStatusText() {
        return getReceiptLineItem(ReceiptLineItemKey.STATUS_TEXT);
    }


    @Override
    public boolean isSignatureLineRequired() {
        return signatureLineRequired;
    }

    @Override
    public ReceiptLineItem getDccConvertedAmountAndCurrency() {
        return getReceiptLineItem(ReceiptLineItemKey.DCC_CONVERTED_AMOUNT_AND_CURRENCY);
    }

    @Override
    public ReceiptLineItem getDccConversionRate() {
        return getReceiptLineItem(ReceiptLineItemKey.DCC_CONVERSION_RATE);
    }

    @Override
    public ReceiptLineItem getDccDisclaimer() {
        return getReceiptLineItem(ReceiptLineItemKey.DCC_DISCLAIMER);
    }

    /**
     * This part's receipts have no tip line.
     */
    @Override
    public boolean isTipLineRequired() {
        return false;
    }

    @Override
    public List<ReceiptLineItem> getClearingDetails() {
        // This is a read-only view of the live list, so items added afterwards show up in a view
        // obtained earlier.
        return Collections.unmodifiableList(clearingDetailItems);
    }

    @Override
    public List<ReceiptLineItem> getPaymentDetails() {
        return Collections.unmodifiableList(paymentDetailItems);
    }

    @Override
    public List<ReceiptLineItem> getMerchantDetails() {
        return Collections.unmodifiableList(merchantDetailItems);
    }

    @Override
    public ReceiptLineItem getReceiptLineItem(ReceiptLineItemKey key) {
        // A null key returns null here before the map is consulted.
        if (key == null) {
            return null;
        }
        return lineItemsByKey.get(key);
    }

    @Override
    public String print() {
        StringBuilder sb = new StringBuilder();
        for (ReceiptLineItem item : lineItemsByKey.values()) {
            // Each item prints as label, colon, tab and value; for example, label Amount with
            // value 10.00 gives "Amount:\t10.00". Null or empty parts are left out, but every item
            // still ends with a newline.
            if (item.getLabel() != null && item.getLabel().length() > 0) {
                sb.append(item.getLabel()).append(":\t");
            }
            if (item.getValue() != null && item.getValue().length() > 0) {
                sb.append(item.getValue());
            }
            sb.append("\n");
        }

        if (isSignatureLineRequired()) {
            // The signature line follows a blank line after the last item.
            sb.append("\n").append("____________________________").append("\n");
        }

        return sb.toString();
    }

    /**
     * Never returns null. A missing key yields a EmptyReceiptLineItem for that key.
     */
    @Override
    public ReceiptLineItem getReceiptLineItemOrNullObject(ReceiptLineItemKey key) {
        ReceiptLineItem receiptLineItem = getReceiptLineItem(key);

        if (receiptLineItem != null) {
            return receiptLineItem;
        } else {
            return new EmptyReceiptLineItem(key);
        }
    }

    public void putLineItem(ReceiptLineItem item) {
        // Passing a null item throws NullPointerException when its key is read.
        lineItemsByKey.put(item.getKey(), item);

    }
    /**
     * Each section add also goes through putLineItem, so the item becomes reachable by key and is
     * printed.
     */
    public void addClearingDetailItem(ReceiptLineItem item) {
        putLineItem(item);
        clearingDetailItems.add(item);
    }

    public void addPaymentDetailItem(ReceiptLineItem item) {
        putLineItem(item);
        paymentDetailItems.add(item);
    }

    public void addMerchantDetailItem(ReceiptLineItem item) {
        putLineItem(item);
        merchantDetailItems.add(item);
    }

    public void setSignatureLineRequired(boolean signatureLineRequired) {
        this.signatureLineRequired = signatureLineRequired;
    }
}
