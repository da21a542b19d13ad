/*
 * Printer component contract: printReceipt takes a Receipt, and the outcome reaches the registered
 * ReceiptPrintingListener callbacks. getState reports printer state next to the deprecated
 * canPrint check.
 */
package io.mpos.accessories.components.printer;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.transactions.receipts.Receipt;

public interface PrinterAccessoryComponent extends AccessoryComponent {

    PrinterAccessoryComponentState getState();

    @Deprecated
    boolean canPrint();

    void printReceipt(Receipt receipt);

    void addListener(ReceiptPrintingListener listener);
    void removeListener(ReceiptPrintingListener listener);

}
