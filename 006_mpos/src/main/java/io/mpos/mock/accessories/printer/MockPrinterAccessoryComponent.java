/*
 * Simulates a receipt printer that reports itself idle and in normal state. Each print is
 * completed on a background task after the configured short delay. The printer behavior in the
 * shared mock configuration then decides whether every registered listener gets success, a paper
 * failure or a cover-open failure. Listeners are added through addListener or the two-argument
 * printReceipt and leave only through removeListener.
 */
package io.mpos.mock.accessories.printer;

import bolts.Task;

import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.PrinterAccessoryComponentState;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.receipts.Receipt;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MockPrinterAccessoryComponent implements PrinterAccessoryComponent {

    /**
     * Listeners stay until removeListener, so each print also notifies every listener from
     * earlier printReceipt calls.
     */
    private List<ReceiptPrintingListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The behavior is read after the delay inside each print, so the value current at that moment
     * decides the outcome.
     */
    private MockConfiguration configuration = DefaultMockConfiguration.getInstance();

    @Override
    public AccessoryComponentType getType() {
        return AccessoryComponentType.PRINTER;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public PrinterAccessoryComponentState getState() {
        return PrinterAccessoryComponentState.NORMAL;
    }

    @Override
    public void printReceipt(Receipt receipt) {
        // Without a listener argument, only listeners already registered hear the result; with
        // none registered, the print finishes with no notification.
        dispatchReceipt(receipt);
    }

    public void printReceipt(Receipt receipt, ReceiptPrintingListener receiptPrintingListener) {
        // Registered before dispatch so the background task, which runs later, includes it.
        addListener(receiptPrintingListener);
        dispatchReceipt(receipt);
    }

    @Override
    public void abort() {
        // intentionally left blank
    }


    public void dispatchReceipt(final Receipt receipt) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // An InterruptedException from the sleep escapes call and ends the task, so an
                // interrupted print notifies no listener.
                Thread.sleep(configuration.getDelayShort());

                switch (configuration.getPrinterAccessoryComponentBehavior()) {
                    case NORMAL:
                        // The copy-on-write list lets listeners be added or removed during this
                        // loop without ConcurrentModificationException; the loop sees the list as
                        // it was when iteration began.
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
                    // Any other behavior value notifies nobody.
                    default:
                        break;
                }
                return null;
            }
        });
    }

    public void addListener(ReceiptPrintingListener receiptPrintingListener) {
        listeners.add(receiptPrintingListener);
    }

    @Override
    public void removeListener(ReceiptPrintingListener receiptPrintingListener) {
        listeners.remove(receiptPrintingListener);
    }

}
