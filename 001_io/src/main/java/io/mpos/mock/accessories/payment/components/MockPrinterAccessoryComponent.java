/*
 * Simulates a receipt printer. printReceipt returns at once and schedules a background task. The
 * task waits the configured short delay, then reports success, paper low or out, or cover open to
 * every registered listener, according to the printer behavior in the shared mock configuration at
 * that moment. Listeners join and leave through addListener and removeListener. isBusy and
 * getState never reflect the configured behavior: they always return false and NORMAL.
 */
package io.mpos.mock.accessories.payment.components;

import bolts.Task;

import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.PrinterAccessoryComponentState;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.receipts.Receipt;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class MockPrinterAccessoryComponent implements PrinterAccessoryComponent {
    /**
     * Shared singleton, read when each print's delay ends, so a behavior change also applies to
     * prints already scheduled.
     */
    MockConfiguration configuration;
    List<ReceiptPrintingListener> listeners;

    public MockPrinterAccessoryComponent() {
        // A copy-on-write list lets the background loop iterate while other threads add or remove
        // listeners. Each loop walks the list as it stood when iteration began, without
        // ConcurrentModificationException.
        this.listeners = new CopyOnWriteArrayList<ReceiptPrintingListener>();
        this.configuration = DefaultMockConfiguration.getInstance();
    }

    @Override
    public final AccessoryComponentType getType() {
        return AccessoryComponentType.PRINTER;
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final PrinterAccessoryComponentState getState() {
        return PrinterAccessoryComponentState.NORMAL;
    }

    @Override
    public final void printReceipt(final Receipt receipt) {
        // The bolts task's result is discarded. If the sleep is interrupted, the task ends before
        // the switch and no listener hears about this receipt.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());
                // A behavior value without a case here notifies no listener.
                switch(configuration.getPrinterAccessoryComponentBehavior()) {
                    case NORMAL:
                        for(ReceiptPrintingListener listener: listeners) {
                            listener.success(receipt);
                        }
                        break;
                    case EMPTY_PAPER:
                        for(ReceiptPrintingListener listener: listeners) {
                            // Each listener receives its own new error instance.
                            listener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT));
                        }
                        break;
                    case COVER_OPEN:
                        for(ReceiptPrintingListener listener: listeners) {
                            listener.failure(receipt, new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_PRINTER_COVER_OPEN));
                        }
                        break;
                }
                return null;
            }
        });
    }

    @Override
    public final void addListener(ReceiptPrintingListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final void removeListener(ReceiptPrintingListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public final void abort() {

    }
}
