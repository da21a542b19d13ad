/*
 * Runs one payment transaction in which the shopper's barcode is scanned on a connected accessory
 * instead of reading a card. start() registers provider listeners and connects to the accessory.
 * When the connection completes, a background task shows the amount with a scan prompt and then
 * starts a button-triggered single scan. The scanned barcode becomes wallet account parameters for
 * either the given transaction or one created from the parameters, and the provider executes it
 * asynchronously. Provider callbacks filtered to this transaction, plus the abort listener, drive
 * the final prompts and states. Every ending either disconnects the accessory after a delay or,
 * when keep-alive is set, calls releaseResources directly; that call undoes registerListeners.
 */
package io.mpos.barcodescanner.process;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.barcode.BarcodeAccessoryComponent;
import io.mpos.accessories.components.barcode.BarcodeDetails;
import io.mpos.accessories.components.barcode.BarcodeScanMode;
import io.mpos.accessories.components.barcode.BarcodeScanTriggerType;
import io.mpos.accessories.components.barcode.StartScanListener;
import io.mpos.accessories.components.barcode.StartScanParameters;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.utils.LocalizationUtils;
import io.mpos.internal.process.details.ProcessDetailsTracker;
import io.mpos.internal.process.details.TransactionParametersMapper;
import io.mpos.internal.transactions.TransactionAbortHelper;
import io.mpos.internal.transaction.helper.PaymentWorkflowHelper;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.listener.AbortTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionStatusDetailsCodesSerializer;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

/**
 * Callbacks arrive from the accessory, the provider and background tasks and write shared fields
 * (accessory, barcodeComponent, scanning, transaction), so most fields stay null until the step
 * that sets them has run.
 */
public class BarcodeScannerTransactionProcess extends BaseTransactionProcess {

    /**
     * Fixed at construction, from the parameters when they are given and otherwise from the
     * transaction; used for the scan prompt and the waiting-for-scan state text.
     */
    private final BigDecimal amount;
    private final Currency currency;

    /**
     * May be null when the process is built from parameters only; startWithNewTransaction fills it
     * once a barcode is scanned, and the null checks in the abort paths depend on that.
     */
    private DefaultTransaction transaction;
    private TransactionLocalRegistrationService localRegistrationService;
    private TransactionParameters transactionParameters;
    private DefaultProvider provider;
    private ProcessDetailsTracker processDetailsTracker;
    private TransactionProcessListener transactionProcessListener;
    private EventDispatcher eventDispatcher;
    private ProcessTracker processTracker;
    /**
     * Set only by the first branch of requestAbort, so that branch runs at most once.
     */
    private boolean abortRequested;
    private TransactionType transactionType;
    /**
     * Holds the connect process, first from the connectToAccessory return value and again from the
     * CONNECTING_TO_ACCESSORY status callback; requestAbort reads it without a null check.
     */
    private AccessoryProcess accessoryProcess;
    /**
     * True only between the scanner's ready() callback and its scan, aborted or failure callback;
     * canBeAborted and requestAbort read it.
     */
    private boolean scanning;
    /**
     * Assigned in the connect onCompleted callback for every outcome and later cast to
     * PaymentAccessory for every prompt and disconnect.
     */
    private Accessory accessory;
    private AccessoryParameters accessoryParameters;
    private AccessoryModule accessoryModule;
    /**
     * Created in the constructor, added to the provider only by abortTransaction, and removed
     * either on abort failure or at the end of completeAbort.
     */
    private AbortTransactionListener abortListener;
    /**
     * Built from the scanned barcode just before execution and passed to
     * provider.executeTransaction.
     */
    private AccountParameters accountParameters;
    /**
     * Null until startBarcodeScanner runs; requestAbort checks it in its first branch before
     * calling abort.
     */
    private BarcodeAccessoryComponent barcodeComponent;

    public BarcodeScannerTransactionProcess(Transaction transaction,
                                            TransactionParameters transactionParametersOrNull,
                                            AccessoryParameters accessoryParametersOrNull,
                                            AccessoryModule accessoryModule,
                                            DefaultProvider provider, final ProcessTracker processTracker, TransactionLocalRegistrationService localRegistrationService, final TransactionProcessListener transactionProcessListener) {
        super();
        this.transaction = (DefaultTransaction) transaction;
        this.transactionParameters = transactionParametersOrNull;
        this.localRegistrationService = localRegistrationService;
        this.accessoryParameters = accessoryParametersOrNull;
        this.accessoryModule = accessoryModule;
        this.provider = provider;
        this.transactionProcessListener = transactionProcessListener;
        this.eventDispatcher = provider.getPlatformToolkit().getEventDispatcher();
        this.processTracker = processTracker;
        this.scanning = false;
        this.abortRequested = false;

        // Parameters win over the transaction. With parameters null, type, amount and currency are
        // read from the transaction, so at least one of the two must be non-null, or this line
        // throws a NullPointerException.
        transactionType = transactionParametersOrNull != null ? TransactionParametersMapper.getTransactionType(transactionParametersOrNull) : this.transaction.getType();
        amount = transactionParametersOrNull != null ? transactionParametersOrNull.getAmount() : this.transaction.getAmount();
        currency = transactionParametersOrNull != null ? transactionParametersOrNull.getCurrency() : this.transaction.getCurrency();

        // The tracker holds the TransactionProcessDetails returned by getDetails and reports each
        // updateState to the listener through the platform event dispatcher.
        processDetailsTracker = new ProcessDetailsTracker("BarcodeScannerTransactionProcess", this, eventDispatcher, this.transactionProcessListener);

        // Receives the provider's result after abortTransaction asks it to abort a transaction
        // already known to the provider.
        this.abortListener = new AbortTransactionListener() {
            @Override
            public void onTransactionAbortSuccess() {

                final BarcodeScannerTransactionProcess barcodeScannerTransactionProcess = BarcodeScannerTransactionProcess.this;
                // Marks processing as completed before the aborting prompt is shown; completeAbort
                // sets the same state again and then moves to ABORTED.
                barcodeScannerTransactionProcess.processDetailsTracker.updateState(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED);

                // Both outcomes of the aborting prompt lead to completeAbort, so a display error
                // does not stop the abort from finishing.
                GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> operationListener = new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        handleSuccess(accessory, prompt);
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        handleFailure(accessory, error);
                    }

                    public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        completeAbort();
                    }

                    public void handleFailure(Accessory accessory, MposError error) {
                        completeAbort();
                    }
                };

                PaymentAccessory paymentAccessory = (PaymentAccessory) barcodeScannerTransactionProcess.accessory;
                // Shows the aborting prompt with the merchant-aborted status code and the
                // transaction's workflow, or null when it has none.
                PaymentWorkflowHelper.displayStatusPrompt(paymentAccessory,
                        operationListener,
                        LocalizationPrompt.TRANSACTION_ABORTING,
                        TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, barcodeScannerTransactionProcess.transactionType, DefaultTransaction.getWorkflowOrNull(barcodeScannerTransactionProcess.transaction));
            }

            @Override
            public void onTransactionAbortFailure(MposError error) {
                // The false argument records the error as not inconclusive. The listener is
                // removed here because completeAbort, which removes it on the other path, is not
                // reached from this branch.
                processDetailsTracker.setError(error, false, transactionType);
                provider.removeTransactionVoidingListener(abortListener);

                final BarcodeScannerTransactionProcess barcodeScannerTransactionProcess = BarcodeScannerTransactionProcess.this;

                GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> handleFailure = new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        handleSuccess(accessory, prompt);
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        handleFailure(accessory, error);
                    }

                    public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        // Same choice in both outcomes: without keep-alive, disconnect, which
                        // releases resources after the disconnect completes; with keep-alive,
                        // release now and let the display return to idle after its timeout.
                        if (!barcodeScannerTransactionProcess.accessoryParameters.isKeepAlive()) {
                            disconnectAccessory((PaymentAccessory) barcodeScannerTransactionProcess.accessory);
                        } else {
                            releaseResources();
                            ((PaymentAccessory) barcodeScannerTransactionProcess.accessory).getDisplayModule().displayIdleScreenAfterTimeout();
                        }
                    }

                    public void handleFailure(Accessory accessory, MposError error) {
                        if (!barcodeScannerTransactionProcess.accessoryParameters.isKeepAlive()) {
                            disconnectAccessory((PaymentAccessory) barcodeScannerTransactionProcess.accessory);
                        } else {
                            releaseResources();
                            ((PaymentAccessory) barcodeScannerTransactionProcess.accessory).getDisplayModule().displayIdleScreenAfterTimeout();
                        }
                    }
                };

                // After a failed abort, a generic error prompt is shown, and only then is the
                // keep-alive choice made.
                PaymentWorkflowHelper.displayPrompt((PaymentAccessory) barcodeScannerTransactionProcess.accessory, handleFailure,
                        LocalizationPrompt.GENERIC_ERROR);
            }
        };

        // The first state report; nothing has been connected or registered yet, and the work
        // begins only when start() is called.
        this.processDetailsTracker.updateState(TransactionProcessDetailsStateDetails.INITIALIZED, transactionType); // basically the constructor ist the initialization.
    }

    @Override
    public void start() {

        // Registration must precede the connect so that the process counter and listeners are in
        // place before any callback can end the process and call releaseResources.
        registerListeners();

        accessoryProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {

                // A first connect attempt reports CONNECTING_TO_ACCESSORY; a retry reports the
                // waiting-for-reader detail together with the information the accessory process
                // supplies.
                if (AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY.equals(details.getStateDetails())) {
                    accessoryProcess = process;
                    processDetailsTracker.updateState(TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY, TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY, transactionType);
                } else if (AccessoryProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_RETRYING.equals(details.getStateDetails())) {

                    processDetailsTracker.updateState(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER, details.getInformation());
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {

                // Stored before the state checks so that later prompts and disconnects have the
                // accessory whatever the outcome.
                BarcodeScannerTransactionProcess.this.accessory = accessory;

                if (AccessoryProcessDetailsState.COMPLETED.equals(details.getState())) {
                    // The scan prompt and scanner start run on a Bolts background thread instead
                    // of inside this connect callback.
                    Task.callInBackground(createScanCodeTask(currency, amount));
                } else if (AccessoryProcessDetailsState.ABORTED.equals(details.getState())) {
                    // An aborted or failed connection ends the process by calling releaseResources
                    // only, with no prompt and no disconnect.
                    BarcodeScannerTransactionProcess.this.processDetailsTracker.updateState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED, transactionType);
                    BarcodeScannerTransactionProcess.this.releaseResources();
                } else if (AccessoryProcessDetailsState.FAILED.equals(details.getState())) {
                    BarcodeScannerTransactionProcess.this.processDetailsTracker.updateState(TransactionProcessDetailsState.FAILED, TransactionProcessDetailsStateDetails.FAILED, transactionType);
                    BarcodeScannerTransactionProcess.this.releaseResources();
                }
            }
        });
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public Accessory getAccessory() {
        return accessory;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return processDetailsTracker.getDetails();
    }

    @Override
    public boolean canBeAborted() {

        // && binds tighter than ||, so this is true while the connect process can still be
        // aborted, or at any time while a scan is active.
        return accessoryProcess != null && accessoryProcess.canBeAborted() || // abort while connecting to reader
                scanning; // abort while scanning

    }

    @Override
    public boolean requestAbort() {

        // First branch: the connection is still abortable. It stops any scanner that has already
        // started, then aborts the connect; the ABORTED result in onCompleted then releases
        // resources.
        if (!abortRequested &&
                accessoryProcess.canBeAborted()) { // while waiting for reader

            abortRequested = true;

            // stop scanning
            if (barcodeComponent != null) {
                barcodeComponent.abort();
            }

            // abort scanner connection
            accessoryProcess.requestAbort();
            return true;
        } else if (scanning && !abortRequested) {

            // scanning is in progress, abort it
            barcodeComponent.abort();
            return true;
        } else {

            // Covers a repeated abort after the first branch, and any phase after scanning has
            // ended, such as processing.
            return false;
        }
    }

    @Override
    public void removeTransactionProcessListener() {
        // Passing null stops further notifications from the tracker; the process itself keeps
        // running.
        processDetailsTracker.setTransactionProcessListener((TransactionProcessListener) null);
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener transactionProcessListener) {
        // Replaces the listener the tracker notifies; later state changes go to the new listener.
        processDetailsTracker.setTransactionProcessListener(transactionProcessListener);
    }

    /**
     * Undoes registerListeners and finishes the tracker; each terminal path of the process reaches
     * this method, either directly or after a disconnect.
     */
    private void releaseResources() {
        provider.removeTransactionListener(transactionListener);
        provider.removeProviderComponentListener(providerComponentListener);
        processTracker.decrementNonCardProcessOngoing();
        processDetailsTracker.finish();
    }

    /**
     * The scan starts when the accessory's button is pressed, reads a single code and beeps.
     */
    private StartScanParameters createStartScanParameters() {

        return new StartScanParameters.Builder()
                .triggerType(BarcodeScanTriggerType.BUTTON_PRESSED)
                .mode(BarcodeScanMode.SINGLE)
                .beep(true)
                .build();
    }

    /**
     * The barcode becomes the shopper account identifier of a wallet account, with BARCODE
     * recorded as the source of the payment details.
     */
    private AccountParameters createAccountParameters(String barcode) {
        return new AccountParameters.Builder()
                .wallet()
                .alipay()
                .shopperAccountIdentifier(PaymentDetailsSource.BARCODE, barcode)
                .build();
    }

    /**
     * Registered with the provider for all transactions. Each handler acts only when
     * isSameTransaction matches the event's transaction to this process's transaction.
     */
    private TransactionListener transactionListener = new TransactionListener() {
        @Override
        public void onTransactionApproved(Transaction transaction) {
            if (isSameTransaction(BarcodeScannerTransactionProcess.this.transaction, transaction)) {

                // The tracker is given the transaction instance delivered by the provider.
                processDetailsTracker.setTransaction(transaction);

                PaymentAccessory paymentAccessory = (PaymentAccessory) accessory;

                GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> operationListener = new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        handleSuccess(accessory, prompt);
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        handleFailure(accessory, error);
                    }

                    // After the status prompt succeeds: idle screen after a timeout, APPROVED
                    // state, then disconnect or release depending on keep-alive.
                    public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {

                        ((PaymentAccessory) accessory).getDisplayModule().displayIdleScreenAfterTimeout();
                        processDetailsTracker.updateState(TransactionProcessDetailsStateDetails.APPROVED, TransactionParametersMapper.getTransactionType(transactionParameters));
                        if (!accessoryParameters.isKeepAlive()) {
                            disconnectAccessory((PaymentAccessory) BarcodeScannerTransactionProcess.this.accessory);
                        } else {
                            releaseResources();
                        }
                    }

                    public void handleFailure(Accessory accessory, MposError error) {
                        // If the prompt fails, the transaction is still reported as APPROVED,
                        // because the payment result does not depend on the display.
                        processDetailsTracker.updateState(TransactionProcessDetailsStateDetails.APPROVED, transactionType);
                        if (!accessoryParameters.isKeepAlive()) {
                            disconnectAccessory((PaymentAccessory) BarcodeScannerTransactionProcess.this.accessory);
                        } else {
                            releaseResources();
                        }
                    }
                };

                // Shows the completed status using the stored transaction's status code, type and
                // workflow; the handlers above run once the prompt finishes.
                PaymentWorkflowHelper.displayStatusPrompt(paymentAccessory,
                        operationListener,
                        LocalizationPrompt.COMPLETED_WITH_STATUS,
                        BarcodeScannerTransactionProcess.this.transaction.getStatusDetails().getCode(), BarcodeScannerTransactionProcess.this.transaction.getType(), DefaultTransaction.getWorkflowOrNull(BarcodeScannerTransactionProcess.this.transaction));

            }
        }

        @Override
        public void onTransactionDeclined(Transaction transaction) {
            if (isSameTransaction(BarcodeScannerTransactionProcess.this.transaction, transaction)) {

                // The decline's status code is serialized to a string and set as the tracker's
                // error message after the DECLINED state is set.
                String errorMessage = TransactionStatusDetailsCodesSerializer.getInstance().serialize(transaction.getStatusDetails().getCode());
                BarcodeScannerTransactionProcess.this.processDetailsTracker.updateState(TransactionProcessDetailsState.DECLINED, TransactionProcessDetailsStateDetails.DECLINED);
                processDetailsTracker.setErrorMessage(errorMessage);
                // No prompt is shown on decline; only the keep-alive choice runs.
                if (!accessoryParameters.isKeepAlive()) {
                    disconnectAccessory((PaymentAccessory) accessory);
                } else {
                    releaseResources();
                }
            }
        }

        @Override
        public void onTransactionFailure(Transaction transaction, MposError error) {
            if (isSameTransaction(BarcodeScannerTransactionProcess.this.transaction, transaction)) {
                // The failure is flagged as inconclusive when the transaction's status is
                // INCONCLUSIVE; the error prompt and disconnect then follow.
                processDetailsTracker.setError(error, transaction.getStatus() == TransactionStatus.INCONCLUSIVE, BarcodeScannerTransactionProcess.this.transactionType);
                showErrorAndDisconnect();
            }
        }

        // Abort results are handled through abortListener rather than these callbacks, and action
        // requests are ignored.
        @Override
        public void onTransactionAborted(Transaction transaction) {

        }

        @Override
        public void onTransactionAbortSuccess(Transaction transaction) {
        }

        @Override
        public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        }

        @Override
        public void onTransactionActionRequired(Transaction transaction, TransactionAction action,
                                                TransactionActionSupport actionSupport) {
        }
    };

    /**
     * Registered with the provider beside transactionListener; it tracks the processor-approval
     * phase and display text.
     */
    private ProviderComponentListener providerComponentListener = new ProviderComponentListener() {
        @Override
        public void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState) {
        }

        @Override
        public void onTransactionStateChange(Transaction transaction, TransactionState state, boolean abortable) {
            // AWAITING_COMPLETION for this transaction moves the details to waiting for processor
            // approval.
            if (state == TransactionState.AWAITING_COMPLETION && isSameTransaction(BarcodeScannerTransactionProcess.this.transaction, transaction)) {
                processDetailsTracker.updateState(TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL, TransactionParametersMapper.getTransactionType(transactionParameters));
            }
        }

        @Override
        public void onDisplayUpdate(String[] information, DisplayUpdateType type, DisplayUpdateSupport updateSupport) {
            // The first display update after that wait moves to PROCESSING_COMPLETED with the
            // lines trimmed. Later updates in that state replace the information untrimmed, and
            // updates in any other state are ignored.
            if (processDetailsTracker.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL) {
                processDetailsTracker.updateState(TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED, LocalizationUtils.trimAll(information));
            } else if (processDetailsTracker.getDetails().getStateDetails().equals(TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED)) {
                processDetailsTracker.updateState(processDetailsTracker.getDetails().getStateDetails(), information);
            }

        }
    };

    /**
     * Paired with releaseResources: the process counter increment and both listener registrations
     * are undone there.
     */
    private void registerListeners() {
        // Incrementing the number of non-card processes ongoing:
        processTracker.incrementNonCardProcessOngoing();
        provider.addTransactionListener(transactionListener);
        provider.addProviderComponentListener(providerComponentListener);
    }

    private void startBarcodeScanner(Accessory accessory) {
        // The scanner component is looked up on every call and cast to BarcodeAccessoryComponent;
        // it is stored so that requestAbort can stop it.
        StartScanParameters params = createStartScanParameters();
        barcodeComponent = (BarcodeAccessoryComponent) accessory.getAccessoryComponent(AccessoryComponentType.BARCODE_SCANNER);

        StartScanListener startScanListener = new StartScanListener() {
            @Override
            public void ready() {
                // ready() marks the scan as active so that it becomes abortable, and reports
                // WAITING_FOR_SCAN with the amount formatted for the provider's locale.
                BarcodeScannerTransactionProcess.this.scanning = true;
                String formattedAmount = new CurrencyWrapper(currency, provider.getLocale()).formatAmountAndCurrency(amount);
                processDetailsTracker.updateState(TransactionProcessDetailsState.WAITING_FOR_SCAN, TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_SCAN, formattedAmount);
            }

            @Override
            public void scan(BarcodeDetails barcodeDetails) {

                // The scan ends here. A null transaction means the process was built from
                // parameters, so a new transaction is created; otherwise the given one is
                // executed.
                BarcodeScannerTransactionProcess.this.scanning = false;

                if (BarcodeScannerTransactionProcess.this.transaction == null) {
                    startWithNewTransaction(barcodeDetails.getBarcode(), transactionParameters);
                } else {
                    startWithTransaction(barcodeDetails.getBarcode(), BarcodeScannerTransactionProcess.this.transaction);
                }
            }

            @Override
            public void aborted() {
                // With a transaction, it is marked merchant-aborted, given to the tracker and
                // aborted through the provider, whose result reaches abortListener. Without one,
                // nothing is registered with the provider, so the abort completes directly.
                BarcodeScannerTransactionProcess.this.scanning = false;

                if (transaction != null) {
                    TransactionAbortHelper.abort(AbortReason.MERCHANT_ABORTED, transaction);
                    processDetailsTracker.setTransaction(BarcodeScannerTransactionProcess.this.transaction);
                    abortTransaction();
                } else {
                    completeAbort();
                }
            }

            @Override
            public void failure(MposError mposError) {
                // Records the scanner error as not inconclusive, then shows the error prompt and
                // disconnects regardless of keep-alive.
                processDetailsTracker.setError(mposError, false, transactionType);
                showErrorAndDisconnect();
                BarcodeScannerTransactionProcess.this.scanning = false;
            }
        };

        // Scanner results arrive only through the listener above.
        barcodeComponent.startScanner(params, startScanListener);
    }

    private void abortTransaction() {
        // The listener is added before the abort call so that the provider's result cannot arrive
        // before it is registered.
        provider.addTransactionVoidingListener(abortListener);
        provider.abortTransaction(transaction.getSessionIdentifier(), AbortReason.MERCHANT_ABORTED);
    }

    /**
     * Produces the Callable passed to Task.callInBackground once the connection completes; it only
     * starts the prompt, and the scan proceeds from the prompt's callback.
     */
    private Callable<Void> createScanCodeTask(final Currency currency, final BigDecimal amount) {
        return new Callable<Void>() {

            @Override
            public Void call() {
                return scanCode();
            }

            private Void scanCode() {

                GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> operationListener = new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        handleSuccess(accessory, prompt);
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        handleFailure(accessory, error);
                    }

                    public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        // The scanner starts only after the scan prompt with the amount is shown
                        // successfully.
                        startBarcodeScanner(BarcodeScannerTransactionProcess.this.accessory);
                    }

                    public void handleFailure(Accessory accessory, MposError error) {
                        // If the prompt fails, the error is recorded and the accessory is
                        // disconnected without an error prompt and regardless of keep-alive.
                        BarcodeScannerTransactionProcess.this.processDetailsTracker.setError(error, false, transactionType);
                        disconnectAccessory((PaymentAccessory) accessory);
                    }
                };

                PaymentAccessory paymentAccessory = (PaymentAccessory) accessory;
                PaymentWorkflowHelper.displayPrompt(paymentAccessory,
                        operationListener, LocalizationPrompt.SCAN_CODE, new CurrencyWrapper(currency,
                                provider.getLocale()).formatAmountAndCurrency(amount));
                // Returns null because the Callable's type is Void; the task's result carries no
                // value.
                return null;
            }
        };
    }

    /**
     * Reports PROCESSING first, so that listeners see the new state before the processing prompt
     * is shown and the transaction is executed.
     */
    private void notifyProcessingAndExecute() {
        processDetailsTracker.updateState(TransactionProcessDetailsStateDetails.PROCESSING, transactionType);
        executeTransaction();
    }

    private void executeTransaction() {

        PaymentAccessory paymentAccessory = (PaymentAccessory) accessory;

        GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> operationListener = new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                handleSuccess(accessory, prompt);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                handleFailure(accessory, error);
            }

            public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                // The transaction is executed whether or not the processing prompt succeeds; its
                // outcome arrives later through transactionListener and providerComponentListener.
                BarcodeScannerTransactionProcess.this.provider.executeTransaction(transaction, accountParameters); // asynchronous
            }

            public void handleFailure(Accessory accessory, MposError error) {
                BarcodeScannerTransactionProcess.this.provider.executeTransaction(transaction, accountParameters); // asynchronous
            }
        };

        PaymentWorkflowHelper.displayPrompt(paymentAccessory,
                operationListener, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void completeAbort() {
        // completeAbort sets the processing-completed state at once, then shows the aborted status
        // on the accessory after a 400 ms Bolts delay.
        processDetailsTracker.updateState(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED);

        Task.delay(400).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) {

                GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> operationListener = new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        handleSuccess(accessory, prompt);
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        handleFailure(accessory, error);
                    }

                    public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        // On success: ABORTED with the transaction type, then disconnect or
                        // release depending on keep-alive.
                        processDetailsTracker.updateState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED, transactionType);
                        if (!accessoryParameters.isKeepAlive()) {
                            disconnectAccessory((PaymentAccessory) BarcodeScannerTransactionProcess.this.accessory);
                        } else {
                            releaseResources();
                            ((PaymentAccessory) BarcodeScannerTransactionProcess.this.accessory).getDisplayModule().displayIdleScreenAfterTimeout();
                        }
                        // remove abort listener
                        if (transaction != null) {
                            provider.removeTransactionVoidingListener(abortListener);
                        }
                    }

                    public void handleFailure(Accessory accessory, MposError error) {
                        // On failure: ABORTED is set without the transaction type, the display
                        // error is recorded, and the accessory is disconnected even with
                        // keep-alive.
                        processDetailsTracker.updateState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);
                        // remove abort listener
                        if (transaction != null) {
                            provider.removeTransactionVoidingListener(abortListener);
                        }
                        processDetailsTracker.setError(error, false, transactionType);
                        disconnectAccessory((PaymentAccessory) BarcodeScannerTransactionProcess.this.accessory);
                    }
                };

                PaymentAccessory paymentAccessory = (PaymentAccessory) accessory;
                PaymentWorkflowHelper.displayStatusPrompt(paymentAccessory,
                        operationListener,
                        LocalizationPrompt.COMPLETED_WITH_STATUS,
                        TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, transactionType, DefaultTransaction.getWorkflowOrNull(BarcodeScannerTransactionProcess.this.transaction));

                return null;

            }
        });

    }

    /**
     * Waits 2000 ms, then asks the module to disconnect; releaseResources runs once the disconnect
     * completes, whether or not it succeeded.
     */
    void disconnectAccessory(final PaymentAccessory paymentAccessory) {
        Task.delay(2000).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) {

                AccessoryDisconnectListener2 disconnectListener = new AccessoryDisconnectListener2() {
                    @Override
                    public void onStatusChanged(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {
                        handleStatusChanged(accessoryProcess, accessory, accessoryProcessDetails);
                    }

                    @Override
                    public void onCompleted(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {
                        handleCompleted(accessoryProcess, accessory, accessoryProcessDetails);
                    }

                    // Intermediate disconnect states are ignored; only completion matters here.
                    public void handleStatusChanged(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {

                    }

                    public void handleCompleted(AccessoryProcess accessoryProcess, Accessory completedAccessory, AccessoryProcessDetails accessoryProcessDetails) {
                        // A disconnect error is only logged and does not change the tracker's
                        // state or stop the release.
                        if (accessoryProcessDetails.getError() != null) {
                            Log.i("BarcodeScannerTransactionProcess", "accessory disconnect failure: " + accessoryProcessDetails.getError());
                        } else {
                            Log.i("BarcodeScannerTransactionProcess", "accessory disconnect success");
                        }

                        releaseResources();
                    }
                };

                // The accessory is passed in by the caller instead of being read from the field
                // when the delay ends.
                accessoryModule.disconnectFromAccessory(paymentAccessory, disconnectListener);

                return null;
            }
        });
    }

    /**
     * Shows a generic error prompt and then disconnects regardless of keep-alive. A failed prompt
     * also records the display error.
     */
    private void showErrorAndDisconnect() {

        final PaymentAccessory paymentAccessory = (PaymentAccessory) accessory;

        GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> operationListener = new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                handleSuccess(accessory, prompt);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                handleFailure(accessory, error);
            }

            public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                disconnectAccessory(paymentAccessory);
            }

            public void handleFailure(Accessory accessory, MposError error) {
                BarcodeScannerTransactionProcess.this.processDetailsTracker.setError(error, false, transactionType);
                disconnectAccessory(paymentAccessory);
            }
        };

        PaymentWorkflowHelper.displayPrompt(paymentAccessory,
                operationListener,
                LocalizationPrompt.GENERIC_ERROR);
    }

    /**
     * The existing transaction is reused and shown to the tracker; only the account parameters
     * come from the scan.
     */
    private void startWithTransaction(String barcode, Transaction existingTransaction) {

        // Must be set before notifyProcessingAndExecute, which passes it to the provider.
        accountParameters = createAccountParameters(barcode);
        processDetailsTracker.setTransaction(existingTransaction);

        notifyProcessingAndExecute();
    }

    /**
     * Creates the transaction from the parameters and scanned account parameters.
     */
    private void startWithNewTransaction(String barcode, TransactionParameters parameterParams) {

        accountParameters = createAccountParameters(barcode);

        // Stored in the field so that the provider listeners' isSameTransaction checks and the
        // abort paths refer to the new transaction.
        transaction = localRegistrationService.createFromTransactionParametersAndAccountParameters(parameterParams, accountParameters);

        processDetailsTracker.setTransaction(transaction);

        notifyProcessingAndExecute();
    }
}
