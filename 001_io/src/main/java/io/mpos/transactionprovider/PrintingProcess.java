/*
 * Exposes what a printing job works with, meaning the receipt, the accessory and its printer
 * component, and lets a caller check for and request an abort.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.transactions.receipts.Receipt;

/**
 * A running receipt printing process.
 */
public interface PrintingProcess {

    Receipt getReceipt();

    Accessory getAccessory();

    PrinterAccessoryComponent getPrinterAccessoryComponent();

    boolean canAbort();

    boolean requestAbort();
}
