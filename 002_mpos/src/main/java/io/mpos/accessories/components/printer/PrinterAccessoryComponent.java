/*
 * Declares a printer component that reports its state, prints a receipt, and lets printing
 * listeners be added and removed.
 */
package io.mpos.accessories.components.printer;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.transactions.receipts.Receipt;

public interface PrinterAccessoryComponent extends AccessoryComponent {

    PrinterAccessoryComponentState getState();

    void printReceipt(Receipt receipt);

    void addListener(ReceiptPrintingListener listener);

    void removeListener(ReceiptPrintingListener listener);

}
