/*
 * Prints the customer receipt of a transaction that is looked up by its identifier.
 * lookupTransaction starts a provider lookup, a matching lookup result connects to the printer
 * accessory, a matching connect finds the printer component and prints, and the print result
 * triggers a disconnect whose callback calls finish. All callbacks arrive through provider-wide
 * listeners registered in the constructor, so each one first checks that it belongs to this
 * process, by identifier, accessory identity or receipt equality. Progress is published through a
 * PrintingProcessNotifier, whose current state also decides whether an abort is accepted. finish
 * notifies completion, drops the accessory, removes the listeners and clears the tracker's
 * non-card flag set by lookupTransaction.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.printer.PrinterAccessoryComponent;
import io.mpos.accessories.components.printer.ReceiptPrintingListener;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.notify.PrintingProcessNotifier;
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

public class DefaultPrintingProcess implements AccessoryConnectionStateListener, TransactionLookupWithTransactionIdentifierListener, PrintingProcess {
    /**
     * Set by lookupTransaction and compared with the identifier carried by each lookup callback.
     */
    private String transactionIdentifier;
    /**
     * The accessory returned by the provider's connect call. Callbacks for any other accessory,
     * and any callback after reset cleared this field, are ignored.
     */
    private Accessory accessory;
    private PrinterAccessoryComponent printerComponent;
    private Receipt receipt;
    private PrintingProcessListener printingListener;
    /**
     * Set by requestAbort and never reset; connectToPrinter and findPrinterComponent check it
     * before going on.
     */
    private boolean aborted = false;
    private AccessoryParameters accessoryParameters;
    @SuppressWarnings("deprecation")
    private Provider mProvider;
    private ProcessTracker processTracker;
    private PrintingProcessNotifier detailsManager;


    public DefaultPrintingProcess(Provider provider,
                                  ProcessTracker processTracker,
                                  AccessoryParameters accessoryParameters,
                                  PrintingProcessListener printingProcessListener) {
        mProvider = provider;
        this.processTracker = processTracker;
        // A null provider throws IllegalStateException. A non-null one must be a DefaultProvider
        // for the cast below to succeed.
        if (mProvider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        printingListener = printingProcessListener;
        // A null argument leaves accessoryParameters null.
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }

        // The listeners added here are removed by reset when finish runs.
        registerListeners();

        EventDispatcher eventDispatcher = ((DefaultProvider) mProvider).getPlatformToolkit().getEventDispatcher();
        detailsManager = new PrintingProcessNotifier("DefaultPrintingProcess", this, eventDispatcher, printingListener);
        detailsManager.applyDetails(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    @Override
    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public Accessory getAccessory() {
        return accessory;
    }

    @Override
    public PrinterAccessoryComponent getPrinterAccessoryComponent() {
        return printerComponent;
    }

    @Override
    public boolean requestAbort() {
        Log.i("DefaultPrintingProcess", "requestAbort");
        if (canAbort()) {
            // Only a connect in progress has something to cancel, and its outcome is handled by
            // the cancel-connect callbacks below. In CREATED or FETCHING_TRANSACTION only the flag
            // is set, and connectToPrinter stops on it once the lookup returns.
            if (!aborted && detailsManager.getDetails().getState() == PrintingProcessDetailsState.CONNECTING_TO_PRINTER) {
                mProvider.cancelConnectToAccessory(accessory);
            }
            // Set even when no cancel was sent. A second request while still connecting therefore
            // returns true again but sends no second cancel.
            aborted = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canAbort() {
        // Abortable only before printing starts; once the receipt is being sent, abort requests
        // return false.
        switch (detailsManager.getDetails().getState()) {
            case CREATED:
            case FETCHING_TRANSACTION:
            case CONNECTING_TO_PRINTER: {
                return true;
            }
            case SENDING_TO_PRINTER:
            case SENT_TO_PRINTER:
            case FAILED:
            case ABORTED:
            default:
                return false;
        }
    }

    protected void registerListeners() {
        mProvider.addTransactionLookupWithTransactionIdentifierListener(this);
        mProvider.addAccessoryConnectionStateListener(this);
    }

    protected void unregisterListeners() {
        mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
        mProvider.removeAccessoryConnectionStateListener(this);
    }

    public void lookupTransaction(final String transactionIdentifier) {
        // Marked before the lookup starts; reset clears it on every path that reaches finish.
        processTracker.setNonCardProcessOngoing(true);
        this.transactionIdentifier = transactionIdentifier;
        this.detailsManager.applyDetails(PrintingProcessDetailsStateDetails.FETCHING_TRANSACTION);

        // The result arrives asynchronously through the two lookup callbacks below.
        mProvider.lookupTransactionWithTransactionIdentifier(this.transactionIdentifier);
    }

    private void connectToPrinter() {
        // accessory is null only on the first attempt. On a retry after a connect failure it still
        // holds the earlier accessory, so the connecting state is not published again.
        if (accessory == null) {
            detailsManager.applyDetails(PrintingProcessDetailsStateDetails.CONNECTING_TO_PRINTER);
        }

        if (!aborted) {
            // Kept so that requestAbort can cancel this connect, and so that the accessory
            // callbacks can tell this connect's accessory from another process's.
            accessory = mProvider.connectToAccessory(accessoryParameters);
        } else {
            // Example: an abort during FETCHING_TRANSACTION is followed by a successful lookup.
            // This method then publishes CONNECTING_TO_PRINTER, then ABORTED, and finishes without
            // connecting.
            detailsManager.applyDetails(PrintingProcessDetailsStateDetails.ABORTED);
            finish();
        }

    }

    private void findPrinterComponent() {
        if (!aborted) {
            AccessoryComponent component = accessory.getAccessoryComponent(AccessoryComponentType.PRINTER);
            // A missing or non-printer component fails with ACCESSORY_COMPONENT_NOT_FOUND, and the
            // disconnect callback then calls finish.
            if ((component != null) && (component instanceof PrinterAccessoryComponent)) {
                printerComponent = (PrinterAccessoryComponent) component;
                printReceipt();
            } else {
                detailsManager.fail(new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND));
                mProvider.disconnectFromAccessory(accessory);
            }
        } else {
            // An abort that arrives after the connect succeeded is honoured here by disconnecting;
            // finish follows from the disconnect callback.
            detailsManager.applyDetails(PrintingProcessDetailsStateDetails.ABORTED);
            mProvider.disconnectFromAccessory(accessory);
        }
    }

    private void printReceipt() {
        detailsManager.applyDetails(PrintingProcessDetailsStateDetails.SENDING_TO_PRINTER);

        // The listener is attached before printing starts. Success and failure reports for any
        // receipt other than this process's receipt are ignored by the equals checks.
        printerComponent.addListener(new ReceiptPrintingListener() {
            @Override
            public void success(Receipt theReceipt) {

                // Both outcomes disconnect, and onAccessoryDisconnectSuccess then finishes the
                // process.
                if ((theReceipt != null) && theReceipt.equals(receipt)) {
                    detailsManager.applyDetails(PrintingProcessDetailsStateDetails.SENT_TO_PRINTER);
                    mProvider.disconnectFromAccessory(accessory);
                }
            }

            @Override
            public void failure(Receipt failedReceipt, MposError mposError) {
                if ((failedReceipt != null) && failedReceipt.equals(receipt)) {
                    detailsManager.fail(mposError);
                    mProvider.disconnectFromAccessory(accessory);
                }
            }
        });
        printerComponent.printReceipt(receipt);
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierSuccess(String theTransactionIdentifier, Transaction theTransaction) {
        if (transactionIdentifier.equals(theTransactionIdentifier)) {
            // Only the customer receipt of the found transaction is printed.
            receipt = theTransaction.getCustomerReceipt();
            connectToPrinter();
        }
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierFailure(String theTransactionIdentifier, MposError mposError) {
        if (transactionIdentifier.equals(theTransactionIdentifier)) {
            detailsManager.fail(mposError);
            finish();
        }
    }

    @Override
    public void onAccessoryConnectSuccess(Accessory connectedAccessory) {
        Log.i("DefaultPrintingProcess", "acc connect");
        // The listener is provider-wide, so only the accessory that connectToPrinter asked for is
        // taken.
        if (accessory == null || accessory != connectedAccessory) {
            return;
        }
        accessory = connectedAccessory;
        findPrinterComponent();
    }

    @Override
    public void onAccessoryConnectFailure(MposError mposError) {
        // Connect failures carry no accessory, so they are not filtered by identity. Each one
        // publishes the waiting sub-state and starts another connect, and this repeats until a
        // connect succeeds or an abort makes connectToPrinter finish.
        Log.i("DefaultPrintingProcess", "acc connect failure=" + mposError);
        detailsManager.applyDetails(PrintingProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER);
        connectToPrinter();
    }

    @Override
    public void onAccessoryDisconnectSuccess(Accessory disconnectedAccessory) {
        Log.i("DefaultPrintingProcess", "acc disconnect");
        if (accessory == null || accessory != disconnectedAccessory) {
            return;
        }
        // The disconnect requested after printing, or after a failure or abort, is what ends the
        // process.
        finish();
    }

    @Override
    public void onAccessoryDisconnectFailure(Accessory accessory, MposError mposError) {
        Log.i("DefaultPrintingProcess", "acc disconnect failure=" + mposError);
        if (this.accessory == null || this.accessory != accessory) {
            return;
        }
        // A failed disconnect is reported as the process error and still leads to finish.
        detailsManager.fail(mposError);
        finish();
    }

    @Override
    public void onAccessoryCancelConnectSuccess(Accessory accessory) {
        if (this.accessory == null || this.accessory != accessory) {
            return;
        }
        detailsManager.applyDetails(PrintingProcessDetailsStateDetails.ABORTED);
        finish();
    }

    @Override
    public void onAccessoryCancelConnectFailure(Accessory accessory, MposError mposError) {
        if (this.accessory == null || this.accessory != accessory) {
            return;
        }
        // Only the error is recorded here; finish is not called.
        detailsManager.fail(mposError);
    }

    private void finish() {
        // complete is notified before reset removes the listeners and clears the tracker flag.
        detailsManager.complete();
        reset();
    }

    private void reset() {
        // Clearing accessory makes every later accessory callback fail the identity check.
        accessory = null;
        unregisterListeners();
        processTracker.setNonCardProcessOngoing(false);
    }
}
