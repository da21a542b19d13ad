/*
 * Reports a receipt with its type and identifier; it has no failure method.
 */
package io.mpos.app.provider.callbacks;

import io.mpos.internal.receipt.ReceiptType;
import io.mpos.transactions.receipts.Receipt;

public interface ReceiptCallback {

    void success(ReceiptType type, String identifier, Receipt receipt);
}
