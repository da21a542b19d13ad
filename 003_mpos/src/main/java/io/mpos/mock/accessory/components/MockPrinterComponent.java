/*
 * Simulates a receipt printer that always reports itself idle and in NORMAL state. printReceipt
 * waits the configured short delay on a background task, then reports success or a paper or cover
 * error to every registered listener. Which outcome is reported depends on the printer behavior in
 * the mock configuration captured when the component was created. Listeners must be added before
 * the delay ends to hear the outcome.
 */
package io.mpos.mock.accessory.components;

import bolts.Task;

import io.mpos.app.mock.DefaultMockConfiguration;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.PrinterAccessoryComponentState;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.receipts.Receipt;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class MockPrinterComponent implements PrinterAccessoryComponent {

    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the background
     * task iterates them.
     */
    private List<ReceiptPrintingListener> listeners = new CopyOnWriteArrayList<>();

    private MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.PRINTER;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void abort() {
    }

    @Override
    public PrinterAccessoryComponentState getState() {
        return PrinterAccessoryComponentState.NORMAL;
    }

    public boolean canPrint() {
        return true;
    }

    @Override
    public void printReceipt(final Receipt receipt) {
        // Returns at once; the listeners are called later on the background thread, not on the
        // caller's thread.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // An interrupt during the delay ends the task before any listener is told.
                Thread.sleep(configuration.getDelayShort());

                switch (configuration.getPrinterAccessoryComponentBehavior()) {
                    case NORMAL:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.success(receipt);
                        }
                        break;
                    case EMPTY_PAPER:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT));
                        }
                        break;
                    case COVER_OPEN:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_COVER_OPEN));
                        }
                        break;
                    // Any other behavior value notifies no listener, so nothing reports a result
                    // for that receipt.
                    default:
                        break;
                }

                return null;
            }
        });
    }

    @Override
    public void addListener(ReceiptPrintingListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ReceiptPrintingListener listener) {
        listeners.remove(listener);
    }

}
