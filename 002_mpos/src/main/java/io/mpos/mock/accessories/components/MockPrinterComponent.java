/*
 * Simulates a receipt printer. printReceipt waits the configured short delay on a background
 * thread, then tells every registered listener the outcome chosen by the configured behaviour. The
 * listeners are the only shared state; the printer state and the busy flag are fixed.
 */
package io.mpos.mock.accessories.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.PrinterAccessoryComponentState;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.receipts.Receipt;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MockPrinterComponent implements PrinterAccessoryComponent {

    /**
     * Copy-on-write, so the background loop iterates a snapshot. Adding or removing a listener
     * during a print, even from inside a callback, does not disturb that loop and only affects
     * later prints.
     */
    private List<ReceiptPrintingListener> listeners = new CopyOnWriteArrayList<>();
    private MockConfiguration configuration = DefaultMockConfiguration.getCurrent();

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
        // Always NORMAL, even when the behaviour is set to COVER_OPEN or EMPTY_PAPER.
        return PrinterAccessoryComponentState.NORMAL;
    }

    @Override
    public void printReceipt(final Receipt receipt) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());

                MockConfiguration.PrinterAccessoryComponentBehavior behavior = configuration.getPrinterAccessoryComponentBehavior();
                // With no listeners registered the outcome reaches nobody. Each listener on a
                // failure path gets its own new error object.
                switch (behavior) {
                    case NORMAL:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.success(receipt);
                        }
                        break;
                    case COVER_OPEN:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_COVER_OPEN));
                        }
                        break;
                    case EMPTY_PAPER:
                        for (ReceiptPrintingListener listener : listeners) {
                            listener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT));
                        }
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

    /**
     * Does nothing, so a print already started still reports its outcome.
     */
    @Override
    public void abort() {

    }
}
