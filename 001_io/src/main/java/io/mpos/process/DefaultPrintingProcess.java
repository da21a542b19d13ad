/*
 * Drives one receipt printing run through a PrintingProcessController, which reports each state to
 * the PrintingProcessListener. start begins a transaction lookup, and the lookup callback takes
 * the customer receipt and calls connectToPrinter. The connect callback finds the printer
 * component and prints with a PrintReceiptListener, which disconnects after printing, and the
 * disconnect callback calls finish. The aborted flag set by requestAbort is checked before
 * connecting and after connecting. finish unregisters both provider listeners and decrements the
 * non-card process counter raised in start.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.process.factory.PrintingProcessController;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.receipts.Receipt;

/**
 * Prints a transaction's customer receipt in this order: look up the transaction, connect to the
 * printer, print, then disconnect. The listeners are provider-wide, so callbacks are matched by
 * transaction identifier, by accessory or by receipt.
 */
public final class DefaultPrintingProcess implements AccessoryConnectionStateListener, 
		TransactionLookupWithTransactionIdentifierListener, PrintingProcess {

    /**
     * Set by start and used to pick this run's lookup result out of the provider-wide callbacks.
     */
    private String transactionIdentifier;

    /**
     * Returned by connectToAccessory and used as the identity key for the connect-success,
     * disconnect and cancel callbacks; while it is null, before connecting and after finish, those
     * callbacks are ignored.
     */
    Accessory accessory;

    private PrinterAccessoryComponent printer;

    Receipt receipt;

    private PrintingProcessListener listener;

    private boolean aborted;

    /**
     * Stays null when the constructor receives null parameters.
     */
    private AccessoryParameters accessoryParameters;

    Provider provider;

    private ProcessTracker processTracker;

    /**
     * Package-private so that PrintReceiptListener can report print results.
     */
    PrintingProcessController stateTracker;

    public DefaultPrintingProcess(final Provider provider,
                                  final ProcessTracker processTracker,
                                  final AccessoryParameters accessoryParameters,
                                  final PrintingProcessListener listener) {
        this.aborted = false;
        this.provider = provider;
        this.processTracker = processTracker;
        if (this.provider == null) {
            throw new IllegalStateException(
                    "no provider to work with. You have to create a TransactionProvider first.");
        }
        this.listener = listener;
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }
        // Both registrations are removed again in finish.
        this.provider.addTransactionLookupWithTransactionIdentifierListener(this);
        this.provider.addAccessoryConnectionStateListener(this);
        
        EventDispatcher eventDispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();
        stateTracker = new PrintingProcessController("DefaultPrintingProcess", this, eventDispatcher, this.listener);
        stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    @Override
    public final Receipt getReceipt() {
        return receipt;
    }

    @Override
    public final io.mpos.accessories.Accessory getAccessory() {
        return accessory;
    }

    @Override
    public final PrinterAccessoryComponent getPrinterAccessoryComponent() {
        return printer;
    }

    @Override
    public final boolean requestAbort() {
        Log.i("DefaultPrintingProcess", "requestAbort");
        if (canAbort()) {
            // The connect is cancelled only on the first abort and only while connecting. In the
            // other abortable states the flag alone stops the run, at connectToPrinter or at the
            // connect callback.
            if (!aborted && stateTracker.getDetails().getState() == PrintingProcessDetailsState.CONNECTING_TO_PRINTER) {
                provider.cancelConnectToAccessory(accessory);
            }
            aborted = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean canAbort() {
        // Abortable only until printing begins; in any other state, such as sending to the
        // printer, requestAbort returns false.
        switch (stateTracker.getDetails().getState()) {
            case CREATED:
            case FETCHING_TRANSACTION:
            case CONNECTING_TO_PRINTER:
                return true;
            default:
                return false;
        }
    }

    public final void start(final String transactionIdentifier) {
        // Paired with the decrement in finish.
        this.processTracker.incrementNonCardProcessOngoing();
        this.transactionIdentifier = transactionIdentifier;

        stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.FETCHING_TRANSACTION);

        provider.lookupTransactionWithTransactionIdentifier(this.transactionIdentifier);
    }

    /**
     * The connecting state is reported only on the first attempt, when no accessory is held yet; a
     * retry after a connect failure keeps the waiting-for-printer details. An abort set meanwhile
     * ends the run here, with no connection to undo.
     */
    private void connectToPrinter() {
        if (accessory == null) {
            stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.CONNECTING_TO_PRINTER);
        }

        if (!aborted) {
            // The returned accessory is stored here, and later connection callbacks are matched
            // against it.
            accessory = provider.connectToAccessory(accessoryParameters);
        } else {
            stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.ABORTED);
            this.finish();
        }
    }

    @Override
    public final void onTransactionLookupWithTransactionIdentifierSuccess(final String transactionIdentifier, final Transaction transaction) {
        // Lookups that complete before start() has set transactionIdentifier, or for other
        // transactions, are ignored.
        if (this.transactionIdentifier != null && this.transactionIdentifier.equals(transactionIdentifier)) {
            // Only the customer receipt is printed.
            receipt = transaction.getCustomerReceipt();

            connectToPrinter();
        }
    }

    @Override
    public final void onTransactionLookupWithTransactionIdentifierFailure(final String transactionIdentifier, final MposError error) {
        if (this.transactionIdentifier != null && this.transactionIdentifier.equals(transactionIdentifier)) {
            // No accessory is connected yet, so the run finishes without disconnecting.
            stateTracker.fail(error);
            this.finish();
        }
    }

    @Override
    public final void onAccessoryConnectSuccess(final Accessory accessory) {
        Log.i("DefaultPrintingProcess", "acc connect");
        // The listener is provider-wide, so only the accessory that connectToPrinter asked for is
        // taken. It is kept even when aborted, so that it can be disconnected.
        if (this.accessory == null || this.accessory != accessory) {
            return;
        }
        this.accessory = accessory;

        if (!aborted) {
            AccessoryComponent accessoryComponent = this.accessory.getAccessoryComponent(AccessoryComponentType.PRINTER);
            // The component must exist and be a printer; otherwise the run fails and the accessory
            // is disconnected, and the disconnect callback then finishes.
            if (accessoryComponent != null && accessoryComponent instanceof PrinterAccessoryComponent) {
                printer = (PrinterAccessoryComponent) accessoryComponent;
                stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.SENDING_TO_PRINTER);
                // Added before printing so the listener is in place when printReceipt reports its
                // result.
                printer.addListener(new PrintReceiptListener(this));
                printer.printReceipt(this.receipt);
            } else {
                stateTracker.fail(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND));
                provider.disconnectFromAccessory(this.accessory);
            }
        } else {
            // An abort that arrived while connecting is completed by disconnecting;
            // onAccessoryDisconnectSuccess then finishes the run.
            stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.ABORTED);
            provider.disconnectFromAccessory(this.accessory);
        }
    }

    @Override
    public final void onAccessoryConnectFailure(final MposError error) {
        Log.i("DefaultPrintingProcess", "acc connect failure=" + error);
        // A failed connect is retried through connectToPrinter. Retries go on until a connect
        // succeeds or the aborted flag is set, which makes connectToPrinter finish instead.
        stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER);
        connectToPrinter();
    }

    @Override
    public final void onAccessoryDisconnectSuccess(Accessory accessory) {
       Log.i("DefaultPrintingProcess", "acc disconnect");
        if (this.accessory == null || this.accessory != accessory) {
            return;
        }
        
        // End of the normal path after printing, after a print failure, or after an abort that
        // came once the printer was connected.
        this.finish();
    }

    @Override
    public final void onAccessoryDisconnectFailure(Accessory accessory, MposError error) {
        Log.i("DefaultPrintingProcess", "acc disconnect failure=" + error);
        if (this.accessory == null || this.accessory != accessory) {
            return;
        }
        
        // The error is recorded and the run still finishes, so the listeners are released.
        stateTracker.fail(error);

        this.finish();
    }

    @Override
    public final void onAccessoryCancelConnectSuccess(Accessory accessory) {
        if (this.accessory == null || this.accessory != accessory) {
            return;
        }
        // The cancel issued by requestAbort succeeded and nothing is connected, so the run
        // finishes directly.
        stateTracker.updateStateDetails(PrintingProcessDetailsStateDetails.ABORTED);

        this.finish();
    }

    @Override
    public final void onAccessoryCancelConnectFailure(Accessory accessory, MposError error) {
        if (this.accessory == null || this.accessory != accessory) {
            return;
        }
        // Only the failure is recorded; finish is not called here, so the listeners stay
        // registered.
        stateTracker.fail(error);
    }

    /**
     * Completes the tracker and clears accessory, so that later identity-checked callbacks are
     * ignored; then unregisters and releases the counter.
     */
    private void finish() {
        this.stateTracker.complete();
        this.accessory = null;

        this.provider.removeTransactionLookupWithTransactionIdentifierListener(this);
        this.provider.removeAccessoryConnectionStateListener(this);
        
        this.processTracker.decrementNonCardProcessOngoing();
    }

}
