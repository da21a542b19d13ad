/*
 * Print outcome callbacks. Both return the Receipt, so a listener can match each result to its
 * print request.
 */
package io.mpos.accessories.components.printer;

import io.mpos.errors.MposError;
import io.mpos.transactions.receipts.Receipt;

public interface ReceiptPrintingListener {

    void success(Receipt receipt);
    void failure(Receipt receipt, MposError reason);

}
