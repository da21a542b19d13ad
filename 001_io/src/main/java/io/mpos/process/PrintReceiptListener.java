/*
 * Receives the printer's result for a receipt and ends the printing part of a
 * DefaultPrintingProcess by disconnecting the accessory; the process finishes later, in its
 * disconnect callbacks.
 */
package io.mpos.process;

import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.errors.MposError;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactions.receipts.Receipt;

// used by DefaultPrintingProcess
final class PrintReceiptListener implements ReceiptPrintingListener {

    private DefaultPrintingProcess printingProcess;

    PrintReceiptListener(final DefaultPrintingProcess printingProcess) {
        this.printingProcess = printingProcess;
    }

    @Override
    public final void success(Receipt receipt) {
        // Results for a null receipt or for other receipts are ignored; only the receipt this
        // process is printing moves its state.
        if(receipt != null && receipt.equals(this.printingProcess.receipt)){
            this.printingProcess.stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.SENT_TO_PRINTER);
            this.printingProcess.provider.disconnectFromAccessory(this.printingProcess.accessory);
        }
    }

    @Override
    public final void failure(Receipt receipt, MposError error) {
        if(receipt != null && receipt.equals(this.printingProcess.receipt)){
            // A print failure is recorded first, and the accessory is still disconnected so that
            // the run can finish.
            this.printingProcess.stateTracker.fail(error);
            this.printingProcess.provider.disconnectFromAccessory(this.printingProcess.accessory);
        }
    }
}
