/*
 * Runs one card-present payment from start to end. It connects to the reader, runs the configured
 * parameter steps, and then either registers a new transaction or looks one up by session
 * identifier. It then updates the accessory, starts the transaction on the provider, and follows
 * the provider callbacks until the accessory is disconnected (or kept alive) and the process
 * completes. The process registers itself on the provider when built and unregisters in release,
 * so each provider callback drives the next stage, and all progress is reported through the
 * TransactionProcessController. An abort sets a flag that later stages check before going on, and
 * requestAbort also cancels whichever sub-process is running.
 */
package io.mpos.process;

import android.graphics.Bitmap;

import io.mpos.cache.BitmapConverter;
import io.mpos.cache.DisplayInformation;
import io.mpos.core.process.steps.ParametersStepContext;
import io.mpos.core.process.steps.ParametersStepExecutor;
import io.mpos.core.process.steps.ParametersStepHandlerFactory;
import io.mpos.core.process.steps.StepCallback;
import io.mpos.process.notify.TransactionProcessController;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DefaultDisplayUpdateSupportFactory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.BaseTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Each provider listener callback is a continuation point of the flow. The
 * StartableTransactionProcess methods are the caller's controls: start, the continue responses,
 * abort and listener changes.
 */
public class CardPresentTransactionProcess
    implements AccessoryComponentListener, ProviderComponentListener, TransactionListener,
    TransactionLookupWithSessionIdentifierListener,
    TransactionRegisterListener,
    StartableTransactionProcess {

    /**
     * start begins a measurement under this category and complete ends and persists it, so a run
     * that never reaches complete leaves the measurement open.
     */
    protected Profiler profiler = Profiler.getInstance();

    protected static final String LOG_TAG = "CardPresentTransactionProcess";
    protected TransactionProcessListener listener;
    /**
     * Created only in runSteps, so it stays null until the steps begin; requestAbort checks for
     * null before cancelling.
     */
    private ParametersStepExecutor stepRunner;

    protected ProviderWithServerSubsystem provider;

    protected TransactionParameters transactionParameters;
    protected AccessoryParameters accessoryParameters;
    protected TransactionProcessParameters processParameters;

    /**
     * Set only when the connect process completes successfully and cleared in release, so
     * getAccessory returns null before the connection and after completion.
     */
    protected Accessory accessory;
    /**
     * Set by a register or lookup success and null before that, which complete and requestAbort
     * check for.
     */
    protected Transaction transaction;
    protected TransactionProcessController stateHolder;
    protected EventDispatcher eventDispatcher;

    private DefaultAccessoryModule accessoryModule;
    private ProcessTracker processTracker;

    /**
     * The handles of the running connect and update processes, kept so requestAbort can cancel
     * them.
     */
    private AccessoryProcess connectProcess;
    private AccessoryProcess updateProcess;

    // whether the current transaction state allows an abort
    private boolean abortable = true;
    /**
     * Set once by requestAbort and never reset. runSteps, registerOrLookupTransaction,
     * updateAccessory and onTransactionRegisterSuccess check it and call finish(true) instead of
     * going on.
     */
    private boolean abortRequested = false;

    /**
     * When non-null it selects a lookup instead of a registration, and lookup callbacks for any
     * other identifier are ignored.
     */
    protected String sessionIdentifier;
    /**
     * Makes finish run at most once, since an abort can be seen by more than one stage.
     */
    private boolean finished = false;
    /**
     * Set when a real disconnect begins and never reset, so any later call to disconnectAccessory
     * only logs and returns.
     */
    private boolean disconnecting = false;

    /**
     * Listeners are registered on the provider here, at construction, before start is called.
     */
    public CardPresentTransactionProcess(ProviderWithServerSubsystem provider,
                                         DefaultAccessoryModule module,
                                         ProcessTracker tracker,
                                         TransactionParameters transactionParameters,
                                         AccessoryParameters accessoryParameters,
                                         TransactionProcessParameters processParameters,
                                         TransactionProcessListener listener,
                                         String sessionIdentifier) {
        initialize(provider, module, tracker, transactionParameters, accessoryParameters, processParameters, listener, sessionIdentifier);
    }

    /**
     * The module, tracker, listener and session identifier are stored before the provider check,
     * so a null provider throws IllegalStateException after those fields are already set. A null
     * processParameters is replaced with a default built one.
     */
    private void initialize(ProviderWithServerSubsystem provider,
                            DefaultAccessoryModule module,
                            ProcessTracker tracker,
                            TransactionParameters transactionParameters,
                            AccessoryParameters accessoryParameters,
                            TransactionProcessParameters processParameters,
                            TransactionProcessListener listener, String sessionIdentifier) {
        this.accessoryModule = module;
        this.processTracker = tracker;
        this.listener = listener;
        this.sessionIdentifier = sessionIdentifier;

        if (processParameters != null) {
            this.processParameters = processParameters;
        } else {
            this.processParameters = new TransactionProcessParameters.Builder().build();
        }

        this.provider = provider;
        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        // The cast throws ClassCastException for any provider that is not a DefaultProvider; the
        // event dispatcher from its toolkit is used for every listener dispatch.
        this.eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();
        if (transactionParameters != null) {
            // The given parameters are wrapped in a new DefaultTransactionParameters; a null
            // argument leaves the field null.
            this.transactionParameters = new DefaultTransactionParameters(transactionParameters);
        }
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }

        registerListeners();

        // The controller receives this process and the listener; the first reported detail is
        // INITIALIZED.
        this.stateHolder = new TransactionProcessController(LOG_TAG, this, eventDispatcher, listener);
        stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZED);
    }

    /**
     * The tracker flag set here is cleared only in release, which complete calls.
     */
    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction using process "+LOG_TAG);
        processTracker.setCardProcessOngoing(true);
        ensureConnected();
    }

    /**
     * CONNECTING_TO_ACCESSORY is reported only when the reader is not already connected, but
     * connectToAccessory is always called, so the connect process's completion drives the next
     * stage in both cases.
     */
    protected void ensureConnected() {
        if (!accessoryModule.isConnected(accessoryParameters)) {
            stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
        }
        connectToAccessory();
    }

    /**
     * The step callback continues the flow: success goes on to register or look up the
     * transaction, failure records the error and tears down through disconnectAccessory. The
     * context gives step handlers the state setter, session identifier, parameters and accessory
     * of this process.
     */
    private void runSteps() {
        if (abortRequested) {
            finish(true);
            return;
        }

        stepRunner = new ParametersStepExecutor(new ParametersStepHandlerFactory(), new StepCallback() {
            @Override
            public void onSuccess() {
                registerOrLookupTransaction();
            }

            @Override
            public void onFailure(MposError error) {
                stateHolder.setError(error, false);
                disconnectAccessory();
            }
        }, new ParametersStepContext() {
            @Override
            public void setStateDetails(TransactionProcessDetailsStateDetails stateDetails) {
                stateHolder.updateStateDetails(stateDetails);
            }

            @Override
            public String getSessionIdentifier() {
                return sessionIdentifier;
            }

            @Override
            public TransactionParameters getParameters() {
                return transactionParameters;
            }

            @Override
            public Accessory getAccessory() {
                return accessory;
            }
        });
        // Runs the steps from processParameters; the callback above runs when they finish.
        stepRunner.runSteps(processParameters.getSteps());
    }

    /**
     * Results arrive later through the lookup or register listener callbacks, which continue the
     * flow.
     */
    private void registerOrLookupTransaction() {
        if (abortRequested) {
            finish(true);
            return;
        }

        if (sessionIdentifier != null) {
            stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING);
            provider.lookupTransactionWithSessionIdentifier(sessionIdentifier);
        }
        else {
            stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_REGISTERING);
            provider.registerTransaction(transactionParameters);
        }
    }

    /**
     * Must stay in step with unregisterListeners, or a finished process would keep getting
     * provider callbacks.
     */
    protected void registerListeners() {
        provider.addTransactionListener(this);
        provider.addTransactionRegisterListener(this);
        provider.addAccessoryComponentListener(this);
        provider.addProviderComponentListener(this);
        provider.addTransactionLookupWithSessionIdentifierListener(this);
    }

    protected void unregisterListeners() {
        provider.removeTransactionListener(this);
        provider.removeTransactionRegisterListener(this);
        provider.removeAccessoryComponentListener(this);
        provider.removeProviderComponentListener(this);
        provider.removeTransactionLookupWithSessionIdentifierListener(this);
    }

    /**
     * A connect retry is shown to the caller as waiting for the reader, with the connect process's
     * information attached; other status changes are not forwarded.
     */
    private void connectToAccessory() {
        connectProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                switch (details.getStateDetails()) {
                    case CONNECTING_TO_ACCESSORY_RETRYING:
                        stateHolder.setStateDetailsWithInfo(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER, details.getInformation());
                        break;
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // finish(false) completes without calling disconnectAccessory, which reads the
                // accessory field that is only set in the success branch below.
                if (details.getState()== AccessoryProcessDetailsState.ABORTED) {
                    Log.d(LOG_TAG, "accessory connect cancelled");
                    finish(false);
                }
                else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null){
                    // A failed connect completes directly with the error, skipping disconnect.
                    MposError error = details.getError();
                    Log.i(LOG_TAG, "acc connect failure=" + details.getError());
                    stateHolder.setError(error, false);
                    complete();
                }
                else {
                    Log.i(LOG_TAG, "acc connect");
                    // Stored before runSteps because the step context, startTransaction and
                    // disconnectAccessory all read this field.
                    CardPresentTransactionProcess.this.accessory = accessory;
                    runSteps();
                }
            }
        });
    }

    /**
     * Later progress comes back through onTransactionStateChange and the outcome callbacks.
     */
    private void startTransaction() {
        stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
        provider.startTransaction(transaction, accessory);
    }

    /**
     * A null reason uses the one-argument provider overload. The result returns through
     * onTransactionAbortSuccess or onTransactionAbortFailure, and both lead to
     * disconnectAccessory.
     */
    private void abortTransaction(AbortReason reason) {
        if (reason == null) {
            provider.abortTransaction(transaction);
        } else {
            provider.abortTransaction(transaction, reason);
        }
    }

    /**
     * Listener calls go through the platform event dispatcher rather than running inline in the
     * provider callback.
     */
    private void dispatch(Runnable runnable) {
        eventDispatcher.fire(runnable);
    }

    /**
     * Marks the process ABORTED once. With true it tears down through disconnectAccessory, which
     * then completes; with false it completes directly.
     */
    private void finish(boolean disconnectIfRequested) {
        if (finished) {
            return;
        }
        finished = true;
        stateHolder.setState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);
        if (disconnectIfRequested) {
            disconnectAccessory();
        } else {
            complete();
        }
    }

    /**
     * With keep-alive set, the reader stays connected and the process completes at once, unless
     * the reader is CONNECTED_BUT_UNAVAILABLE. For example, keep-alive true and CONNECTED still
     * completes immediately, while keep-alive true and CONNECTED_BUT_UNAVAILABLE disconnects
     * anyway.
     */
    private void disconnectAccessory() {
        if (disconnecting) {
            Log.d(LOG_TAG, "Disconnect is ongoing");
            return;
        }

        if(accessoryParameters.isKeepAlive() && accessory.getConnectionState() != AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            Log.i(LOG_TAG, "accessory params indicate keep alive");
            complete();
        }
        else {
            // Set before the disconnect call, so another callback arriving while the disconnect
            // runs returns early instead of starting a second one.
            disconnecting = true;
            accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                @Override
                public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                }

                @Override
                public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                    // The process completes whether or not the disconnect reported an error; the
                    // error is only logged.
                    if (details.getError() != null) {
                        Log.i(LOG_TAG, "accessory disconnect failure: " + details.getError());
                    } else {
                        Log.i(LOG_TAG, "accessory disconnect success");
                    }
                    complete();
                }
            });
        }
    }

    /**
     * Reached after registration or lookup. Each outcome of the update either aborts the
     * transaction through the provider or starts it.
     */
    private void updateAccessory() {
        if (abortRequested) {
            finish(true);
            return;
        }
        updateProcess = accessoryModule.updateAccessory(accessory, new AccessoryUpdateListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                switch (details.getStateDetails()) {
                    case UPDATING_ACCESSORY:
                        // The update's progress is shown as the connecting-updating detail.
                        stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING);
                        break;
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                if (details.getState()== AccessoryProcessDetailsState.ABORTED) {
                    Log.d(LOG_TAG, "accessory update cancelled");
                    // The abort goes through the provider, so its abort callback leads to
                    // disconnect and completion.
                    abortTransaction(null);
                }
                else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                    Log.d(LOG_TAG, "accessory update failed");
                    MposError error = details.getError();
                    stateHolder.setError(error, false);
                    // ACCESSORY_NOT_WHITELISTED maps to the same-named abort reason; every other
                    // error type becomes ACCESSORY_ERROR.
                    AbortReason reason = details.getError().getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED ? AbortReason.ACCESSORY_NOT_WHITELISTED : AbortReason.ACCESSORY_ERROR;
                    abortTransaction(reason);
                }
                else {
                    Log.d(LOG_TAG, "accessory update success");
                    startTransaction();
                }
            }
        });
    }

    /**
     * The information message is set only when no error is recorded. For a DECLINED result it is
     * the string built from the transaction's status details code; otherwise it is null.
     */
    protected void complete() {
        if (!stateHolder.hasError()) {
            String informationMessage = null;
            if(stateHolder.getDetails().getState() == TransactionProcessDetailsState.DECLINED) {
                DTOConversionHelper conversionHelper = new DTOConversionHelper();
                informationMessage = conversionHelper.createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode());
            }
            stateHolder.setInformationMessage(informationMessage);
        }

        // The transaction is still null when the process ends before registration or lookup, for
        // example after a failed connect.
        if(transaction != null) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed without transaction");
        }

        // Profiler data is persisted and the controller completed before release drops the
        // accessory and listeners.
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        stateHolder.complete();
        release();
    }

    /**
     * After this the process gets no more provider callbacks, and the tracker reports no card
     * process running.
     */
    private void release() {
        accessory = null;
        unregisterListeners();
        processTracker.setCardProcessOngoing(false);
    }

    @Override
    public void continueWithCustomerSignature(byte[] image, boolean reportImage) {
        TransactionActionResponse response = provider.getTransactionActionResponseFactory().createResponseForSignatureAction(image, reportImage);
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    @Override
    public void continueWithCustomerSignature(Bitmap bitmap, boolean reportImage) {
        // Converts the bitmap to bytes and sends it through the byte-array overload.
        continueWithCustomerSignature(BitmapConverter.convert(bitmap), reportImage);
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        // Answers the signature action with a response for signing on the receipt instead of an
        // image.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory().createResponseForSignatureOnReceiptAction();
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        TransactionActionResponse response = provider.getTransactionActionResponseFactory().createResponseForIdentificationAction(verified);
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_IDENTIFICATION, response);
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        TransactionActionResponse response = provider.getTransactionActionResponseFactory().createResponseForApplicationSelection(applicationInformation);
        provider.continueTransaction(transaction, TransactionAction.APPLICATION_SELECTION, response);
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        TransactionActionResponse response = provider.getTransactionActionResponseFactory().createResponseForCreditDebitSelectionWithCredit();
        provider.continueTransaction(transaction, TransactionAction.CREDIT_DEBIT_SELECTION, response);
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        TransactionActionResponse response = provider.getTransactionActionResponseFactory().createResponseForCreditDebitSelectionWithDebit();
        provider.continueTransaction(transaction, TransactionAction.CREDIT_DEBIT_SELECTION, response);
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
        return stateHolder.getDetails();
    }

    @Override
    public boolean canBeAborted() {
        return !abortRequested && abortable;
    }

    @Override
    public boolean requestAbort() {
        Log.i(LOG_TAG, "transaction=" + this.transaction + " accessory=" + this.accessory + " details=" + this.stateHolder.getDetails());
        if (!abortRequested && abortable) {
            abortRequested = true;

            Log.d(LOG_TAG, "abort requested and will be processed");
            // While connecting, the connect process is cancelled first. The update process is
            // cancelled only if the connect process cannot be aborted and the detail is
            // CHECKING_FOR_UPDATE.
            if (stateHolder.getDetails().getState() == TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY) {

                TransactionProcessDetailsStateDetails stateDetails = stateHolder.getDetails().getStateDetails();

                if (connectProcess != null && connectProcess.canBeAborted()) {
                    Log.d(LOG_TAG, "cancelling connect to accessory");
                    connectProcess.requestAbort();
                }
                else if (stateDetails == TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE && updateProcess != null && updateProcess.canBeAborted()) {
                    Log.d(LOG_TAG, "cancelling accessory update");
                    updateProcess.requestAbort();
                }
            }
            else if (stateHolder.getDetails().getState() == TransactionProcessDetailsState.PREPARING && stepRunner != null) {
                Log.d(LOG_TAG, "aborting process steps");
                stepRunner.cancel();
            }
            else if (transaction != null && stateHolder.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION) {
                Log.d(LOG_TAG, "aborting transaction");
                this.abortTransaction(null);
            }

            else if (transaction != null && stateHolder.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
                // A pending action is ended differently by state: a signature is answered with no
                // image, identification is answered as not verified, and selections are aborted
                // through the provider. Other states take no action here.
                TransactionState state = transaction.getState();
                switch (state) {
                    case AWAITING_SIGNATURE:
                        Log.d(LOG_TAG, "aborting transaction during signature");
                        this.continueWithCustomerSignature((byte[]) null, false);
                        break;
                    case AWAITING_IDENTIFICATION:
                        Log.d(LOG_TAG, "aborting transaction during customer identification");
                        this.continueWithCustomerIdentityVerified(false);
                        break;
                    case AWAITING_APPLICATION_SELECTION:
                    case AWAITING_CREDIT_DEBIT_SELECTION:
                        Log.d(LOG_TAG, "aborting transaction during application/creditDebit selection");
                        this.abortTransaction(null);
                        break;
                }
            }
            else {
                Log.d(LOG_TAG, "nothing to abort at the moment, will quit gracefully");
            }

            return true;
        }

        return false;
    }

    @Override
    public void removeTransactionProcessListener() {
        this.listener = null;
        if (stateHolder != null) {
            stateHolder.setListener(null);
        }
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        this.listener = listener;
        if (stateHolder != null) {
            stateHolder.setListener(this.listener);
        }
    }

    @Override
    public void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent event) {
    }

    @Override
    public void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent event) {
    }

    @Override
    public void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState status, int percentage) {
    }

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState status) {
    }

    @Override
    public void onTransactionStateChange(Transaction tx, TransactionState state, boolean goodNews) {
        TransactionProcessDetailsState detailsState = TransactionProcessDetailsState.PROCESSING;
        TransactionProcessDetailsStateDetails detailsStateDetails = TransactionProcessDetailsStateDetails.PROCESSING;

        if (state == null) {
            return;
        }

        Log.d(LOG_TAG, "--> Transaction State: " + state + " status:" + tx.getStatus() + " status code:" + tx.getStatusDetails().getCode().name());

        // The abort flag is updated before the IDLE early return, so IDLE still makes the process
        // abortable.
        updateAbortable(state);

        switch (state) {
            case AWAITING_CARD:
                detailsState = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                detailsStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
                break;
            case AWAITING_PIN:
                // PIN entry changes only the detail; the state stays PROCESSING.
                detailsStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
                break;
            case AWAITING_CARD_REMOVAL:
                detailsState = TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
                detailsStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_REMOVAL;
                break;
            case AWAITING_APPLICATION_SELECTION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
                detailsStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED;
                break;
            case AWAITING_COMPLETION:
                detailsStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED;
                break;
            // The ended transaction's status picks the final state; for example, DECLINED gives
            // DECLINED/DECLINED. A status outside these five leaves PROCESSING/PROCESSING.
            case ENDED:
                if (TransactionStatus.APPROVED.equals(tx.getStatus())) {
                    detailsState = TransactionProcessDetailsState.APPROVED;
                    detailsStateDetails = TransactionProcessDetailsStateDetails.APPROVED;
                } else if (TransactionStatus.DECLINED.equals(tx.getStatus())) {
                    detailsState = TransactionProcessDetailsState.DECLINED;
                    detailsStateDetails = TransactionProcessDetailsStateDetails.DECLINED;
                } else if (TransactionStatus.ABORTED.equals(tx.getStatus())) {
                    detailsState = TransactionProcessDetailsState.ABORTED;
                    detailsStateDetails = TransactionProcessDetailsStateDetails.ABORTED;
                } else if (TransactionStatus.ERROR.equals(tx.getStatus())) {
                    detailsState = TransactionProcessDetailsState.FAILED;
                    detailsStateDetails = TransactionProcessDetailsStateDetails.FAILED;
                }
                else if (TransactionStatus.INCONCLUSIVE.equals(tx.getStatus())) {
                    detailsState = TransactionProcessDetailsState.INCONCLUSIVE;
                    detailsStateDetails = TransactionProcessDetailsStateDetails.INCONCLUSIVE;
                }
                break;
            case IDLE:
                // IDLE sets the abort flag but leaves the reported state unchanged.
                return;
            case UNKNOWN:
                detailsState = TransactionProcessDetailsState.FAILED;
                detailsStateDetails = TransactionProcessDetailsStateDetails.FAILED;
                break;
        }

        stateHolder.setState(detailsState, detailsStateDetails);
    }

    /**
     * Action prompts, card presentation and IDLE allow an abort; PIN entry, execution, completion
     * and ENDED do not. For example, after AWAITING_PIN both canBeAborted and requestAbort return
     * false, while AWAITING_CARD makes them true again. States not listed leave the flag as it
     * was.
     */
    private void updateAbortable(TransactionState state) {
        switch (state) {
            case AWAITING_APPLICATION_SELECTION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
            case AWAITING_CARD:
            case IDLE:
                abortable = true;
                break;
            case UNKNOWN:
            case AWAITING_CARD_IDENTIFICATION:
            case AWAITING_PIN:
            case AWAITING_AMOUNT_CONFIRMATION:
            case AWAITING_CARD_REMOVAL:
            case AWAITING_EXECUTION:
            case AWAITING_COMPLETION:
            case ENDED:
                abortable = false;
                break;
        }
    }

    @Override
    public void onDisplayUpdate(String[] lines, DisplayUpdateType type, DisplayUpdateSupport updateSupport) {
        // Defaults to the lines as given and the current detail.
        String[] finalLines = lines;
        TransactionProcessDetailsStateDetails stateDetails = stateHolder.getDetails().getStateDetails();

        // For a PIN prompt, the lines are rebuilt from the update's PIN information, passing 40
        // and the provider locale, and the detail is set to waiting for PIN.
        if (type == DisplayUpdateType.PIN) {
            finalLines = DefaultPinInformation.constructPINEntryText(new DefaultDisplayUpdateSupportFactory().createPINDisplayUpdateSupport(updateSupport).getPinInformation(), 40, AbstractProvider.sLocale);
            stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
        }

        // Once the transaction has ENDED, display text is dropped, so the final result's details
        // are not replaced by a reader message.
        if (transaction != null && transaction.getState() == TransactionState.ENDED) {
            return;
        }

        // A display update during an action prompt is shown as plain processing, not as action
        // required.
        if (stateDetails == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
            stateDetails = TransactionProcessDetailsStateDetails.PROCESSING;
        }

        stateHolder.setStateDetailsWithInfo(stateDetails, DisplayInformation.create(finalLines));
    }

    @Override
    public void onTransactionApproved(Transaction transaction) {
        Log.d(LOG_TAG, "transaction approved");
        disconnectAccessory();
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
        Log.d(LOG_TAG, "transaction declined");
        disconnectAccessory();
    }

    @Override
    public void onTransactionAborted(Transaction transaction) {
        Log.d(LOG_TAG, "transaction aborted");
        disconnectAccessory();
    }

    @Override
    public void onTransactionFailure(Transaction transaction, MposError mposError) {
        Log.d(LOG_TAG, "transaction failure");

        // An INCONCLUSIVE transaction passes true as the error flag; every other status passes
        // false.
        if(transaction.getStatus() == TransactionStatus.INCONCLUSIVE) {
            stateHolder.setError(mposError, true);
        } else {
            stateHolder.setError(mposError, false);
        }

        disconnectAccessory();
    }

    @Override
    public void onTransactionActionRequired(final Transaction transaction, final TransactionAction action, final TransactionActionSupport support) {
        Log.i(LOG_TAG, "tx action required");

        // The prompt state is set at once in the calling thread; only the listener call is
        // dispatched.
        stateHolder.updateStateWithPrompt(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED);

        dispatch(new Runnable() {
            @Override
            public void run() {
                if (TransactionAction.CUSTOMER_SIGNATURE.equals(action)) {
                    listener.onCustomerSignatureRequired(CardPresentTransactionProcess.this, transaction);
                }
                else if (TransactionAction.CUSTOMER_IDENTIFICATION.equals(action)) {
                    listener.onCustomerVerificationRequired(CardPresentTransactionProcess.this, transaction);
                }
                else if (TransactionAction.APPLICATION_SELECTION.equals(action)) {

                    // The support is converted to application-selection support to get the list of
                    // applications offered to the listener.
                    ApplicationSelectionTransactionActionSupport applicationSelectionTransactionActionSupport = new DefaultTransactionActionSupportFactory().createApplications(action, support);

                    listener.onApplicationSelectionRequired(CardPresentTransactionProcess.this, transaction, applicationSelectionTransactionActionSupport.getApplications());
                }
                else if (TransactionAction.CREDIT_DEBIT_SELECTION.equals(action)) {
                    // The credit/debit prompt reaches only listeners that are
                    // BaseTransactionProcessListener instances; for any other listener nothing is
                    // called.
                    if (listener instanceof BaseTransactionProcessListener) {
                        ((BaseTransactionProcessListener)listener).onCreditDebitSelectionRequired(CardPresentTransactionProcess.this, transaction);
                    }
                }
            }
        });
    }

    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
        // Only reacts to the transaction this process holds; it stores the instance the provider
        // passed before tearing down.
        if (this.transaction != null && this.transaction.equals(transaction)) {
            Log.i(LOG_TAG, "tx abort success");
            this.transaction = transaction;
            disconnectAccessory();
        }
    }

    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError mposError) {
        // A failed abort also tears down, through the same disconnect path as a success.
        if (this.transaction != null && this.transaction.equals(transaction)) {
            Log.i(LOG_TAG, "tx abort failure");
            disconnectAccessory();
        }
    }

    @Override
    public void onTransactionRegisterSuccess(Transaction transaction) {
        // An abort requested during registration ends the process here; the registered transaction
        // is not stored.
        if (abortRequested) {
            finish(true);
            return;
        }

        Log.i(LOG_TAG, "tx registration success");

        this.transaction = transaction;
        // The controller gets the transaction before the caller is told, so getDetails reflects it
        // when onRegistered runs.
        stateHolder.setTransaction(this.transaction);

        // Only listeners implementing TransactionProcessWithRegistrationListener are told about
        // the registration.
        if (listener instanceof TransactionProcessWithRegistrationListener) {
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ((TransactionProcessWithRegistrationListener) listener).onRegistered(CardPresentTransactionProcess.this, CardPresentTransactionProcess.this.transaction);
                }
            });
        }

        // The accessory update follows registration; it starts the transaction when it succeeds.
        updateAccessory();
    }

    @Override
    public void onTransactionRegisterFailure(MposError mposError) {
        // The developer info is logged on its own, ahead of the full error.
        Log.i(LOG_TAG, mposError.getDeveloperInfo());
        Log.i(LOG_TAG, "tx registration failure=" + mposError);
        stateHolder.setError(mposError, false);
        disconnectAccessory();
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction) {
        // Results for other session identifiers are ignored. There is no abort check here, but
        // updateAccessory makes it.
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i(LOG_TAG, "tx lookup success");

            this.transaction = transaction;
            stateHolder.setTransaction(this.transaction);
            updateAccessory();
        }
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error) {
        // A failed lookup records the error and tears down like a failed registration.
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i(LOG_TAG, "tx lookup failure=" + error);
            stateHolder.setError(error, false);
            disconnectAccessory();
        }
    }
}
