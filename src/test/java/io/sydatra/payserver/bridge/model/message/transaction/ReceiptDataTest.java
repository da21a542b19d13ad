/*
 * Builds a receipt with two data items, one clearing detail and a required signature line, and
 * checks its plain-text print.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import static org.junit.Assert.assertEquals;

import io.mpos.transactions.receipts.ReceiptLineItemKey;

import org.junit.Test;

/** Receipts travel to P3 clients inside the transaction of an execute or look-up response, and print as text. */
public class ReceiptDataTest {

    /**
     * Sets only key, label and value; the print shows label and value.
     */
    private static ReceiptLineItemData item(ReceiptLineItemKey key, String label, String value) {
        ReceiptLineItemData item = new ReceiptLineItemData();
        item.setKey(key);
        item.setLabel(label);
        item.setValue(value);
        return item;
    }

    private static ReceiptData receipt() {
        ReceiptData receipt = new ReceiptData();
        receipt.addToData(item(ReceiptLineItemKey.RECEIPT_TYPE, "Type", "Merchant Receipt"));
        receipt.addToData(item(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "Amount", "108.20 EUR"));
        receipt.addToClearingDetails(item(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, "Merchant ID", "10000123"));
        receipt.setSignatureLineRequired(true);
        return receipt;
    }

    @Test
    public void printsItemsInOrderThenTheSignatureLine() {
        // Each item prints as label, colon, tab, value and newline, with data items before
        // clearing details. A required signature adds a blank line, then "Signature" followed by
        // an underscore rule.
        assertEquals("Type:\tMerchant Receipt\nAmount:\t108.20 EUR\nMerchant ID:\t10000123\n\nSignature____________________________\n",
                receipt().print());
    }
}
