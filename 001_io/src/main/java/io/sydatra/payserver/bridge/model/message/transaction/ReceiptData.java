/*
 * Builds a receipt from keyed line items. Every added ReceiptLineItemData goes into an
 * insertion-ordered map under its key, and each addTo*Details method also appends the item to one
 * of three section lists. The named getters and getReceiptLineItem read single entries from the
 * map. print() walks the map in order to build plain text and ends with the tip and signature
 * lines when their flags are set, so items must be added in the order they should print.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReceiptData {

    // the map containing all receipt line items, kept in insertion order
    private Map<ReceiptLineItemKey, ReceiptLineItemData> data = new LinkedHashMap<ReceiptLineItemKey, ReceiptLineItemData>();

    // lists containing line items related to the clearing details
    private List<ReceiptLineItemData> clearingDetails = new ArrayList<ReceiptLineItemData>();

    // lists containing line items related to the payment details
    private List<ReceiptLineItemData> paymentDetails = new ArrayList<ReceiptLineItemData>();

    // lists containing line items related to the merchant details
    private List<ReceiptLineItemData> merchantDetails = new ArrayList<ReceiptLineItemData>();

    /**
     * Defaults to false. When true, print() ends with a signature line, placed after any tip line.
     */
    private boolean signatureLineRequired;

    private boolean tipLineRequired;

    @JsonIgnore
    public ReceiptLineItemData getReceiptType() {
        return data.get(ReceiptLineItemKey.RECEIPT_TYPE);
    }

    @JsonIgnore
    public ReceiptLineItemData getTransactionType() {
        return data.get(ReceiptLineItemKey.TRANSACTION_TYPE);
    }

    @JsonIgnore
    public ReceiptLineItemData getSubject() {
        return data.get(ReceiptLineItemKey.SUBJECT);
    }

    @JsonIgnore
    public ReceiptLineItemData getIdentifier() {
        return data.get(ReceiptLineItemKey.IDENTIFIER);
    }

    @JsonIgnore
    public ReceiptLineItemData getAmountAndCurrency() {
        return data.get(ReceiptLineItemKey.AMOUNT_AND_CURRENCY);
    }

    @JsonIgnore
    public ReceiptLineItemData getDate() {
        return data.get(ReceiptLineItemKey.DATE);
    }

    @JsonIgnore
    public ReceiptLineItemData getTime() {
        return data.get(ReceiptLineItemKey.TIME);
    }

    @JsonIgnore
    public ReceiptLineItemData getStatusText() {
        return data.get(ReceiptLineItemKey.STATUS_TEXT);
    }

    @JsonIgnore
    public ReceiptLineItemData getDccConversionRate() {
        return data.get(ReceiptLineItemKey.DCC_CONVERSION_RATE);
    }

    @JsonIgnore
    public ReceiptLineItemData getDccConvertedAmoundAndCurrency() {
        return data.get(ReceiptLineItemKey.DCC_CONVERTED_AMOUNT_AND_CURRENCY);
    }

    @JsonIgnore
    public ReceiptLineItemData getDccDisclaimer() {
        return data.get(ReceiptLineItemKey.DCC_DISCLAIMER);
    }

    public boolean isSignatureLineRequired() {
        return signatureLineRequired;
    }

    /**
     * Returns the live map itself, not a copy, so entries changed through it alter what print()
     * outputs.
     */
    public Map<ReceiptLineItemKey, ReceiptLineItemData> getData() {
        return data;
    }

    /**
     * Each section list is returned as a read-only view. Callers cannot add to it, but items added
     * later by addTo*Details still show up in it.
     */
    public List<ReceiptLineItemData> getClearingDetails() {
        return Collections.unmodifiableList(clearingDetails);
    }

    public List<ReceiptLineItemData> getPaymentDetails() {
        return Collections.unmodifiableList(paymentDetails);
    }

    public List<ReceiptLineItemData> getMerchantDetails() {
        return Collections.unmodifiableList(merchantDetails);
    }

    /**
     * A null key gives null, the same result as a key that was never added.
     */
    public ReceiptLineItemData getReceiptLineItem(ReceiptLineItemKey key) {
        if (key == null) {
            return null;
        }

        return data.get(key);
    }

    /**
     * Each map entry becomes one line: the label and ":\t" if the label is non-empty, then the
     * value if non-empty, then a newline. For example, label "Total" with value "10.00" gives
     * "Total:\t10.00\n", and an entry with neither gives an empty line.
     */
    public String print() {
        StringBuilder retVal = new StringBuilder();
        for (ReceiptLineItemData line : data.values()) {
            if (line.getLabel() != null && line.getLabel().length() > 0) {
                retVal.append(line.getLabel()).append(":\t");
            }
            if (line.getValue() != null && line.getValue().length() > 0) {
                retVal.append(line.getValue());
            }
            retVal.append("\n");
        }
        if (isTipLineRequired()) {
            retVal.append("\nTip____________________________\n");
        }
        if (isSignatureLineRequired()) {
            retVal.append("\nSignature____________________________\n");
        }
        return retVal.toString();
    }

    /**
     * Items that are null or have no key are dropped. A key already present keeps its place in the
     * order, but its item is replaced by the new one.
     */
    public void addToData(ReceiptLineItemData item) {
        if (item != null && item.getKey() != null) {
            data.put(item.getKey(), item);
        }
    }

    /**
     * The list append happens regardless of the map's checks. A repeated key therefore leaves one
     * map entry, while the list holds both items.
     */
    public void addToClearingDetails(ReceiptLineItemData item) {
        addToData(item);
        clearingDetails.add(item);
    }

    public void addToPaymentDetails(ReceiptLineItemData item) {
        addToData(item);
        paymentDetails.add(item);
    }

    public void addToMerchantDetails(ReceiptLineItemData item) {
        addToData(item);
        merchantDetails.add(item);
    }

    public void setSignatureLineRequired(boolean required) {
        this.signatureLineRequired = required;
    }

    public boolean isTipLineRequired() {
        return tipLineRequired;
    }

    public void setTipLineRequired(boolean tipLineRequired) {
        this.tipLineRequired = tipLineRequired;
    }
}
