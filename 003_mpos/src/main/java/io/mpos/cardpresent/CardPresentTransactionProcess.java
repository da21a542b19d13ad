/*
 * Runs one card-present payment from start to finish against the shared provider: it connects to
 * the accessory, runs the configured process steps, registers a new transaction or looks one up by
 * session identifier, checks for and applies accessory updates, starts the transaction and reports
 * each stage through a ProcessDetailsTracker. Control moves forward only through provider listener
 * callbacks. Each callback either starts the next provider request or records an error and asks
 * for a disconnect. Disconnect callbacks call finishProcess, which completes the tracker and
 * removes the listeners. An abort request only sets a flag, unless a connect or a card wait can be
 * cancelled at once; the flag is checked at each later step boundary. The instance and the tracker
 * share the transaction, accessory and abort flags.
 */
package io.mpos.cardpresent;

import android.graphics.Bitmap;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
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
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.shared.transactions.helper.TransactionParametersHelper;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.core.cardpresent.details.ProcessDetailsTracker;
import io.mpos.core.cardpresent.steps.ProcessCallback;
import io.mpos.core.cardpresent.steps.ProcessContext;
import io.mpos.core.cardpresent.steps.ProcessStepExecutor;
import io.mpos.core.cardpresent.steps.ProcessStepFactory;
import io.mpos.core.util.BitmapConverter;
import io.mpos.core.util.DisplayLinesFormatter;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves one transaction and is not reused. It is registered for every provider
 * callback type, so it receives events from the shared provider from construction until cleanUp.
 */
public class CardPresentTransactionProcess implements AccessoryComponentListener,
        AccessoryConnectionStateListener, AccessoryUpdateListener,
        ProviderComponentListener, TransactionListener,
        TransactionLookupWithSessionIdentifierListener,
        TransactionRegisterListener, StartableTransactionProcess {

    /**
     * When non-null, an existing transaction is looked up instead of a new one being registered.
     * It is also the filter that discards lookup results meant for other processes on the shared
     * provider.
     */
    protected String sessionIdentifier;

    protected TransactionProcessParameters processParameters;
    protected TransactionProcessListener processListener;
    protected TransactionParameters transactionParameters;
    protected AccessoryOptions accessoryOptions;
    protected ProviderWithServerSubsystem provider;
    protected EventDispatcher eventDispatcher;

    /**
     * Derived from the latest transaction state by updateAbortable: true only while the
     * transaction is IDLE or AWAITING_CARD, and true before any state arrives.
     */
    private boolean abortable = true;
    /**
     * abortRequested is set once by requestAbort and polled at each step boundary. aborted keeps
     * abortProcess from running its body twice.
     */
    private boolean abortRequested = false, aborted = false;

    protected Accessory accessory;
    protected ProcessDetailsTracker stateTracker;
    protected Transaction transaction;
    protected Profiler profiler = Profiler.getInstance();

    /**
     * Shared by all instances: it is incremented in initialize and decremented in cleanUp, so it
     * counts processes that have been built but not yet finished.
     */
    public static AtomicInteger activeCount = new AtomicInteger(0);

    /**
     * Older entry point: the template is turned into transaction parameters, and because accessory
     * parameters are null the accessory options come from the family.
     */
    @Deprecated
    public CardPresentTransactionProcess(AccessoryFamily accessoryFamily,
                                         TransactionProcessParameters processParameters,
                                         TransactionProcessListener processListener,
                                         String sessionIdentifier,
                                         TransactionTemplate transactionTemplate) {
        // Passes null accessory parameters, so initialize builds the accessory options from
        // accessoryFamily.
        initialize(TransactionParametersHelper.createFromTransactionTemplate(transactionTemplate),
                null,
                accessoryFamily,
                processParameters,
                processListener,
                sessionIdentifier);
    }

    /**
     * Preferred entry point. The family argument is null, so the accessory options come from
     * accessoryParameters.
     */
    public CardPresentTransactionProcess(TransactionParameters transactionParameters,
                                         AccessoryParameters accessoryParameters,
                                         TransactionProcessParameters processParameters,
                                         TransactionProcessListener processListener,
                                         String sessionIdentifier) {

        initialize(transactionParameters,
                accessoryParameters,
                null,
                processParameters,
                processListener,
                sessionIdentifier);
    }

    /**
     * Order matters here. The provider must be resolved before the listeners and the accessory
     * options can be set up, and the tracker must exist before start() because every callback
     * writes to it.
     */
    private void initialize(TransactionParameters transactionParameters,
                            AccessoryParameters accessoryParameters,
                            AccessoryFamily accessoryFamily,
                            TransactionProcessParameters processParameters,
                            TransactionProcessListener processListener,
                            String sessionIdentifier) {

        // Counted before the provider check below, so an instance whose construction throws is
        // still counted in activeCount.
        activeCount.addAndGet(1);

        this.processListener = processListener;
        this.sessionIdentifier = sessionIdentifier;
        if (processParameters != null) {
            this.processParameters = processParameters;
        } else {
            // With no process parameters, a default built set is used, so executeSteps always has
            // a steps source.
            this.processParameters = new TransactionProcessParameters.Builder().build();
        }

        // Casting a null result does not throw, so the null check below still catches a missing
        // shared provider. The later casts assume the shared provider is a DefaultProvider.
        this.provider = (ProviderWithServerSubsystem) MposHelper
                .getSharedProvider();

        if (this.provider == null) {
            throw new IllegalStateException(
                    "no provider to work with. You have to create a TransactionProvider first.");
        }
        eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();

        if (transactionParameters != null) {
            // Non-null parameters are wrapped in a new DefaultTransactionParameters built from
            // them. A null argument leaves the field null, as happens with a lookup-only process
            // that uses a session identifier.
            this.transactionParameters = new DefaultTransactionParameters(
                    transactionParameters);
        }

        if (accessoryParameters != null) {
            // Explicit accessory parameters take precedence over the family.
            accessoryOptions = ((DefaultProvider) provider).getPlatformToolkit().createAccessoryOptions(accessoryParameters);
        } else {
            accessoryOptions = ((DefaultProvider) provider).getPlatformToolkit().createAccessoryOptions(accessoryFamily);
        }

        addListeners();

        // The tracker pushes state changes to the process listener through the event dispatcher
        // and keeps the details returned by getDetails().
        stateTracker = new ProcessDetailsTracker(
                "CardPresentTransactionProcess",
                this,
                eventDispatcher,
                this.processListener);

        stateTracker.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZED);
    }

    @Override
    public void start() {
        // The profiler measurement started here is closed in finishProcess with the transaction
        // result.
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction using process CardPresentTransactionProcess");

        runProcess();
    }

    /**
     * Protected so a subclass can change how the flow begins. Here it always starts by connecting,
     * and the rest follows from onAccessoryConnectSuccess.
     */
    protected void runProcess() {
        connectToAccessory();
    }

    /**
     * Called only after a successful connect. For that reason an abort found here uses
     * abortProcess(true), which disconnects, and the disconnect callback then finishes the
     * process.
     */
    private void executeSteps() {
        if (abortRequested) {
            abortProcess(true);
            return;
        }

        // The executor runs the configured steps and reports once: success moves on to transaction
        // registration or lookup, and failure disconnects, records the step's error and finishes.
        new ProcessStepExecutor(new ProcessStepFactory(), new ProcessCallback() {

            @Override
            public void onSuccess() {
                registerOrLookupTransaction();
            }

            @Override
            public void onFailure(MposError error) {
                provider.disconnectFromAccessory(accessory);
                stateTracker.setError(error);
                finishProcess();
            }
        }, new ProcessContext() {
            @Override
            public void updateStateDetails(TransactionProcessDetailsStateDetails details) {
                stateTracker.updateStateDetails(details);
            }

            @Override
            public String getSessionIdentifier() {
                return sessionIdentifier;
            }

            @Override
            public TransactionParameters getTransactionParameters() {
                return transactionParameters;
            }

            @Override
            public Accessory getAccessory() {
                return accessory;
            }
        }).execute(processParameters.getSteps());
    }

    /**
     * Chooses between two paths. With a session identifier such as "abc" the provider looks it up
     * and the result returns through the lookup callbacks. With a null identifier it registers
     * transactionParameters and the result returns through the register callbacks. Both paths
     * continue with the accessory update check.
     */
    public void registerOrLookupTransaction() {
        if (abortRequested) {
            abortProcess(true);
            return;
        }

        if (sessionIdentifier != null) {
            stateTracker.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING);
            provider.lookupTransactionWithSessionIdentifier(sessionIdentifier);
        } else {
            stateTracker.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_REGISTERING);
            provider.registerTransaction(transactionParameters);
        }
    }

    /**
     * Kept in exact pairs with removeListeners. Any listener added here but not removed there
     * would keep calling this finished process.
     */
    protected void addListeners() {
        provider.addTransactionListener(this);
        provider.addTransactionRegisterListener(this);
        provider.addAccessoryUpdateListener(this);
        provider.addAccessoryConnectionStateListener(this);
        provider.addAccessoryComponentListener(this);
        provider.addProviderComponentListener(this);
        provider.addTransactionLookupWithSessionIdentifierListener(this);
    }

    /**
     * Called only from cleanUp. After this no provider callback reaches this instance, so any
     * request still pending then gets no answer here.
     */
    protected void removeListeners() {
        provider.removeTransactionListener(this);
        provider.removeTransactionRegisterListener(this);
        provider.removeAccessoryUpdateListener(this);
        provider.removeAccessoryConnectionStateListener(this);
        provider.removeAccessoryComponentListener(this);
        provider.removeProviderComponentListener(this);
        provider.removeTransactionLookupWithSessionIdentifierListener(this);
    }

    /**
     * The state detail is set only on the first attempt. A retry finds the accessory from the
     * earlier call, so the waiting-for-reader detail stays visible during the retry.
     */
    private void connectToAccessory() {

        if (this.accessory == null) {
            stateTracker.updateStateDetails(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
        }

        // The returned accessory is stored at once so requestAbort can cancel this pending connect
        // with it. onAccessoryConnectSuccess later replaces it with the one from the callback.
        this.accessory = provider.connectToAccessory(accessoryOptions);
    }

    /**
     * True when there is no accessory yet or its connection state is UNKNOWN or DISCONNECTED.
     * requestAbort uses it to tell whether a connect is still in progress.
     */
    private boolean isAccessoryDisconnected() {
        return accessory == null
                || accessory.getConnectionState().equals(
                AccessoryConnectionState.UNKNOWN)
                || accessory.getConnectionState().equals(
                AccessoryConnectionState.DISCONNECTED);
    }

    /**
     * Reached only from onAccessoryUpdateSuccess. From here the transaction callbacks drive the
     * process until an outcome callback disconnects.
     */
    private void startTransaction() {
        stateTracker.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
        provider.startTransaction(this.transaction, this.accessory);
    }

    /**
     * Routes work through the platform's event dispatcher instead of running it on the calling
     * thread. It is used for listener notifications and for the reconnect after the background
     * wait.
     */
    private void dispatch(Runnable runnable) {
        eventDispatcher.fire(runnable);
    }

    /**
     * Pass true when an accessory connection exists: the disconnect is requested and its callback
     * calls finishProcess. Pass false when nothing is connected: the process finishes here
     * directly.
     */
    private void abortProcess(boolean abortTransaction) {

        if (aborted) {
            return;
        }

        aborted = true;
        // The ABORTED state is recorded before disconnecting, so the tracker already shows the
        // abort when finishProcess runs.
        stateTracker.updateState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);

        if (abortTransaction) {
            provider.disconnectFromAccessory(accessory);
        } else {
            finishProcess();
        }
    }

    /**
     * The common end point. It sets the result code, closes the profiler measurement, completes
     * the tracker and then cleans up, in that order.
     */
    protected void finishProcess() {
        // no error was set already - set based on state

        if (!this.stateTracker.hasError()) {
            // The result code stays null except for a decline, where it comes from the
            // transaction's status detail code. For example, an approved transaction finishes with
            // a null code and a declined one with the converted detail code string.
            String errorCode = null;
            if (this.stateTracker.getDetails().getState() == TransactionProcessDetailsState.DECLINED) {
                errorCode = new DTOConversionHelper()
                        .createTransactionStatusDetailsCodeString(this.transaction.getStatusDetails().getCode());
            }
            this.stateTracker.setResultStatusCode(errorCode);
        }

        if (this.transaction != null) {
            // The profiler entry records the transaction's final status, or notes that no
            // transaction was ever registered or found.
            this.profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed transaction with result " + this.transaction.getStatus());
        } else {
            this.profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed without transaction");
        }
        this.profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // Completion is reported to the listener before cleanUp clears the accessory and removes
        // the listeners.
        stateTracker.complete();

        cleanUp();
    }

    private void cleanUp() {
        // After this, getAccessory() returns null for a finished process.
        this.accessory = null;

        removeListeners();

        activeCount.decrementAndGet();
    }

    /**
     * Answers a CUSTOMER_SIGNATURE action on the current transaction. It is meant to follow
     * onCustomerSignatureRequired, because it uses the transaction stored at registration or
     * lookup.
     */
    @Override
    public void continueWithCustomerSignature(byte signature[], boolean isCustomerPresent) {
        TransactionActionResponse transactionActionResponse = this.provider
                .getTransactionActionResponseFactory()
                .createResponseForSignatureAction(signature, isCustomerPresent);

        this.provider.continueTransaction(this.transaction,
                TransactionAction.CUSTOMER_SIGNATURE,
                transactionActionResponse);
    }

    /**
     * Converts the bitmap with BitmapConverter and continues through the byte-array overload.
     */
    @Override
    public void continueWithCustomerSignature(Bitmap signature,
                                              boolean isCustomerPresent) {
        continueWithCustomerSignature(BitmapConverter.toByteArray(signature),
                isCustomerPresent);
    }

    /**
     * Answers the same CUSTOMER_SIGNATURE action, but with a response saying the signature will be
     * taken on the receipt instead of as image data.
     */
    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        TransactionActionResponse transactionActionResponse = this.provider
                .getTransactionActionResponseFactory()
                .createResponseForSignatureOnReceiptAction();

        this.provider.continueTransaction(this.transaction,
                TransactionAction.CUSTOMER_SIGNATURE,
                transactionActionResponse);
    }

    /**
     * Answers the CUSTOMER_IDENTIFICATION action raised through onCustomerVerificationRequired
     * with the verification result.
     */
    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        TransactionActionResponse transactionActionResponse = this.provider
                .getTransactionActionResponseFactory()
                .createResponseForIdentificationAction(verified);

        this.provider.continueTransaction(this.transaction,
                TransactionAction.CUSTOMER_IDENTIFICATION,
                transactionActionResponse);
    }

    /**
     * Answers APPLICATION_SELECTION with one of the applications passed to
     * onApplicationSelectionRequired.
     */
    @Override
    public void continueWithSelectedApplication(ApplicationInformation application) {
        TransactionActionResponse transactionActionResponse = this.provider
                .getTransactionActionResponseFactory()
                .createResponseForApplicationSelection(application);

        this.provider.continueTransaction(this.transaction,
                TransactionAction.APPLICATION_SELECTION,
                transactionActionResponse);
    }

    /**
     * Null until registration or lookup succeeds.
     */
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
        return stateTracker.getDetails();
    }

    /**
     * False once an abort has been requested. Otherwise it follows the latest transaction state,
     * so during AWAITING_PIN this returns false.
     */
    @Override
    public boolean canBeAborted() {
        return abortRequested ? false : abortable;
    }

    /**
     * True means the request was accepted, not that the process has stopped. The outcome arrives
     * later as an ABORTED state or an error.
     */
    @Override
    public boolean requestAbort() {

        Log.i("CardPresentTransactionProcess", "transaction=" + transaction + " accessory=" + accessory + " details=" + stateTracker.getDetails());

        // A second request, or a request outside IDLE or AWAITING_CARD, is refused without
        // changing anything.
        if (abortRequested || !abortable) {
            return false;
        }

        abortRequested = true;

        Log.d("CardPresentTransactionProcess", "abort requested and will be processed");

        // A connect is ongoing but not done yet
        if (isAccessoryDisconnected()
                && stateTracker.getDetails().getState() == TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY) {
            Log.d("CardPresentTransactionProcess", "cancelling connect to accessory");
            // During a pending connect, the cancel result arrives through
            // onAccessoryCancelConnectSuccess, which then finishes without a disconnect.
            provider.cancelConnectToAccessory(this.accessory);
        } else if (transaction != null
                && stateTracker.getDetails().getState() == TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION) {
            Log.d("CardPresentTransactionProcess", "aborting transaction");
            // We already have a transaction and are waiting for card
            // presentation
            provider.abortTransaction(transaction);
        } else {
            // The abort flag is checked at the next step of the process
            Log.d("CardPresentTransactionProcess", "nothing to abort at the moment, will quit gracefully");
        }

        return true;
    }

    /**
     * After this, action-required notifications are skipped, because their runnable checks
     * processListener when it runs. The registration notice is also skipped, because null fails
     * the instanceof check.
     */
    @Override
    public void removeTransactionProcessListener() {
        this.processListener = null;
        if (this.stateTracker != null) {
            this.stateTracker.setListener((TransactionProcessListener) null);
        }
    }

    /**
     * Updates both this field and the tracker, so state updates and action callbacks both reach
     * the new listener.
     */
    @Override
    public void setTransactionProcessListener(TransactionProcessListener processListener) {
        this.processListener = processListener;
        if (this.stateTracker != null) {
            this.stateTracker.setListener(processListener);
        }
    }

    @Override
    public void onAccessoryBatteryEvent(Accessory accessory,
                                        AccessoryBatteryState batteryState, int percentage) {
        // Doesn't require action in this case
    }

    @Override
    public void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent event) {
        // Doesn't require action in this case
    }

    @Override
    public void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent event) {
        // Doesn't require action in this case
    }

    /**
     * The accessory from the callback replaces the one returned by connectToAccessory, and the
     * configured steps run next.
     */
    @Override
    public void onAccessoryConnectSuccess(Accessory accessory) {
        Log.i("CardPresentTransactionProcess", "acc connect");
        this.accessory = accessory;


        executeSteps();
    }

    /**
     * Only ACCESSORY_NOT_FOUND is retried, and without a limit, until an abort or a different
     * error. Other errors finish at once without a disconnect, because nothing is connected.
     */
    @Override
    public void onAccessoryConnectFailure(MposError error) {
        Log.i("CardPresentTransactionProcess", "acc connect failure=" + error);

        if (error.getErrorType() == ErrorType.ACCESSORY_NOT_FOUND) {
            waitAndRetryConnect();
        } else {
            stateTracker.setError(error);
            finishProcess();
        }
    }

    /**
     * The abort check comes first, because nothing is connected yet and abortProcess(false) can
     * finish directly.
     */
    private void waitAndRetryConnect() {
        if (abortRequested) {
            abortProcess(false);
            return;
        }

        stateTracker.updateStateDetails(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER);

        // Wait the timeout for this connection type in the background, then connect again
        final long timeoutMillis = ProviderHelper.getTimeoutAfterConnectFailure(this.accessoryOptions.getConnectionType());
        // The sleep runs on a bolts background thread so the caller is not blocked. continueWith
        // runs once the task ends, whether it slept fully or was interrupted.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(timeoutMillis);
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                // The flag is checked again after the wait, because requestAbort may have been
                // called during the sleep.
                if (abortRequested) {
                    abortProcess(false);
                } else {
                    // The reconnect is sent back through the event dispatcher instead of running
                    // on the background thread.
                    dispatch(new Runnable() {
                        @Override
                        public void run() {
                            connectToAccessory();
                        }
                    });
                }
                return null;
            }
        });
    }

    /**
     * Every success, failure and abort path that reaches a connected accessory ends in a
     * disconnect, and both disconnect callbacks finish the process. Any error was recorded before
     * the disconnect was requested.
     */
    @Override
    public void onAccessoryDisconnectSuccess(Accessory accessory) {
        Log.i("CardPresentTransactionProcess", "acc disconnect");
        finishProcess();
    }

    @Override
    public void onAccessoryDisconnectFailure(Accessory accessory, MposError error) {
        Log.i("CardPresentTransactionProcess", "acc disconnect failure=" + error);
        finishProcess();
    }

    /**
     * A cancelled connect leaves nothing connected, so the abort finishes without a disconnect.
     */
    @Override
    public void onAccessoryCancelConnectSuccess(Accessory accessory) {
        Log.d("CardPresentTransactionProcess", "onAccessoryCancelConnectSuccess");
        abortProcess(false);
    }

    /**
     * Nothing is done here. If the connect then succeeds, executeSteps sees abortRequested and
     * aborts with a disconnect.
     */
    @Override
    public void onAccessoryCancelConnectFailure(Accessory accessory,
                                                MposError error) {
        Log.d("CardPresentTransactionProcess", "onAccessoryCancelConnectFailure");
    }

    /**
     * Lookup results for other session identifiers come from the same shared provider and are
     * ignored. A null local identifier ignores all of them.
     */
    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(
            String sessionIdentifier, Transaction transaction) {
        if (this.sessionIdentifier != null
                && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i("CardPresentTransactionProcess", "tx lookup success");
            this.transaction = transaction;
            stateTracker.setTransaction(transaction);

            // Like registration success, a lookup success continues with the accessory update
            // check.
            this.provider.checkUpdateRequirementForAccessory(this.accessory);
        }
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(
            String sessionIdentifier, MposError error) {
        if (this.sessionIdentifier != null
                && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i("CardPresentTransactionProcess", "tx lookup failure=" + error);

            stateTracker.setError(error);

            this.provider.disconnectFromAccessory(this.accessory);
        }
    }

    /**
     * An abort requested during registration is honoured before the transaction is stored, so
     * getTransaction() stays null in that case.
     */
    @Override
    public void onTransactionRegisterSuccess(Transaction transaction) {

        if (abortRequested) {
            abortProcess(true);
            return;
        }

        Log.i("CardPresentTransactionProcess", "tx registration success");
        this.transaction = transaction;
        stateTracker.setTransaction(this.transaction);

        // notify listener
        if (this.processListener instanceof TransactionProcessWithRegistrationListener) {
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ((TransactionProcessWithRegistrationListener) processListener)
                            .onRegistered(CardPresentTransactionProcess.this,
                                    CardPresentTransactionProcess.this.transaction);
                }
            });
        }

        // The update check runs for the same accessory the transaction will use, and
        // onAccessoryCheckUpdateSuccess decides the next step.
        this.provider.checkUpdateRequirementForAccessory(this.accessory);
    }

    @Override
    public void onTransactionRegisterFailure(MposError error) {
        Log.i("CardPresentTransactionProcess", "tx registration failure=" + error);
        stateTracker.setError(error);
        this.provider.disconnectFromAccessory(this.accessory);
    }

    /**
     * An abort that arrives before the update check completes is applied here. It disconnects,
     * because the accessory is connected.
     */
    @Override
    public void onAccessoryCheckUpdateSuccess(Accessory accessory,
                                              AccessoryUpdateRequirement updateRequirement) {

        if (abortRequested) {
            abortProcess(true);
            return;
        }

        Log.i("CardPresentTransactionProcess", "acc checkUpdate success");

        AccessoryUpdateRequirementStatus updateStatus = updateRequirement
                .getUpdateRequirementStatus();

        // With no update available, the code goes straight to the update-success path, which
        // starts the transaction. An update in its grace period is installed just like a required
        // one before the transaction starts.
        switch (updateStatus) {
            case NO_UPDATE_AVAILABLE:
                onAccessoryUpdateSuccess(accessory);
                break;
            case UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD:
            case UPDATE_AVAILABLE_AND_REQUIRED:
                stateTracker.updateStateDetails(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING);
                provider.updateAccessory(accessory);
                break;
        }
    }

    /**
     * Disconnects the accessory passed in the callback, not the stored field. The recorded error
     * then ends the process through the disconnect callback.
     */
    @Override
    public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
        Log.i("CardPresentTransactionProcess", "acc checkupdate failure=" + error);
        Log.e("CardPresentTransactionProcess", "the error:", error.getException());
        stateTracker.setError(error);
        this.provider.disconnectFromAccessory(accessory);
    }

    /**
     * Reached after a real update or directly when none is available. It is the last abort check
     * before the transaction starts.
     */
    @Override
    public void onAccessoryUpdateSuccess(Accessory accessory) {

        if (abortRequested) {
            abortProcess(true);
            return;
        }

        Log.i("CardPresentTransactionProcess", "acc update success");
        startTransaction();
    }

    @Override
    public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {
        Log.i("CardPresentTransactionProcess", "acc update failure=" + error);
        stateTracker.setError(error);
        this.provider.disconnectFromAccessory(accessory);
    }

    @Override
    public void onAccessoryStateChange(Accessory accessory,
                                       AccessoryState state) {
        // do nothing
    }

    /**
     * A null state is dropped before logging, because the log line reads the transaction's status
     * details.
     */
    @Override
    public void onTransactionStateChange(Transaction transaction,
                                         TransactionState state, boolean customerPresent) {

        if (state == null) {
            return;
        }

        Log.d("CardPresentTransactionProcess", "--> Transaction State: " + state + " status:" + transaction.getStatus() + " status code:" + transaction.getStatusDetails().getCode().name());

        // Abortability is updated before the IDLE early return, so canBeAborted reflects even an
        // IDLE state that is not passed on to the tracker.
        updateAbortable(state);

        // Cases that only break keep these defaults, so for example AWAITING_SIGNATURE reports
        // PROCESSING with the PROCESSING detail.
        TransactionProcessDetailsState processState = TransactionProcessDetailsState.PROCESSING;
        TransactionProcessDetailsStateDetails processDetailsState = TransactionProcessDetailsStateDetails.PROCESSING;

        switch (state) {
            case UNKNOWN:
                processState = TransactionProcessDetailsState.FAILED;
                processDetailsState = TransactionProcessDetailsStateDetails.FAILED;
                break;
            case IDLE:
                return;
            case AWAITING_CARD:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                processDetailsState = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
                break;
            case AWAITING_CARD_REMOVAL:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
                processDetailsState = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_REMOVAL;
                break;
            case AWAITING_CARD_IDENTIFICATION:
                break;
            case AWAITING_AMOUNT_CONFIRMATION:
                break;
            // The overall state stays PROCESSING, and only the detail changes to waiting for PIN.
            case AWAITING_PIN:
                processDetailsState = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
                break;
            case AWAITING_EXECUTION:
                break;
            case AWAITING_APPLICATION_SELECTION:
                processDetailsState = TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED;
                break;
            case AWAITING_SIGNATURE:
                break;
            case AWAITING_IDENTIFICATION:
                break;
            case AWAITING_COMPLETION:
                processDetailsState = TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED;
                break;
            case ENDED:
                // The transaction status decides the final state. APPROVED, DECLINED, ABORTED and
                // ERROR each map to their own state, and any other status keeps the PROCESSING
                // defaults.
                if (TransactionStatus.APPROVED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.APPROVED;
                    processDetailsState = TransactionProcessDetailsStateDetails.APPROVED;
                } else {
                    if (TransactionStatus.DECLINED.equals(transaction.getStatus())) {
                        processState = TransactionProcessDetailsState.DECLINED;
                        processDetailsState = TransactionProcessDetailsStateDetails.DECLINED;
                    } else {
                        if (TransactionStatus.ABORTED.equals(transaction.getStatus())) {
                            processState = TransactionProcessDetailsState.ABORTED;
                            processDetailsState = TransactionProcessDetailsStateDetails.ABORTED;
                        } else {
                            if (TransactionStatus.ERROR.equals(transaction.getStatus())) {
                                processState = TransactionProcessDetailsState.FAILED;
                                processDetailsState = TransactionProcessDetailsStateDetails.FAILED;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        stateTracker.updateState(processState, processDetailsState);
    }

    /**
     * Only IDLE and AWAITING_CARD leave the process abortable. This matches requestAbort, which
     * can actively abort a transaction only while it waits for a card.
     */
    private void updateAbortable(TransactionState state) {
        switch (state) {
            case UNKNOWN:
            case AWAITING_CARD_REMOVAL:
            case AWAITING_CARD_IDENTIFICATION:
            case AWAITING_AMOUNT_CONFIRMATION:
            case AWAITING_PIN:
            case AWAITING_EXECUTION:
            case AWAITING_APPLICATION_SELECTION:
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
            case AWAITING_COMPLETION:
            case ENDED:
                abortable = false;
                break;
            case IDLE:
            case AWAITING_CARD:
                abortable = true;
                break;
        }
    }

    /**
     * The displayed detail defaults to the tracker's current detail. A PIN update overrides both
     * the detail and the text.
     */
    @Override
    public void onDisplayUpdate(String[] lines, DisplayUpdateType type, DisplayUpdateSupport support) {

        TransactionProcessDetailsStateDetails detail = stateTracker.getDetails().getStateDetails();
        String[] updatedLines = lines;

        if (type == DisplayUpdateType.PIN) {
            detail = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
            // The PIN entry text is built from the PIN information in the display support, with 40
            // and the provider's default locale, and it replaces the accessory's own lines.
            updatedLines = DefaultPinInformation
                    .constructPINEntryText(new DefaultDisplayUpdateSupportFactory()
                                    .createPINDisplayUpdateSupport(support)
                                    .getPinInformation(),
                            40,
                            AbstractProvider.DefaultLocale);

        }

        // display updates after the transaction has ended are ignored
        if (transaction != null && transaction.getState() == TransactionState.ENDED) {
            return;
        }
        stateTracker.updateDisplayText(detail, DisplayLinesFormatter.formatLines(updatedLines));
    }

    /**
     * All four outcome callbacks disconnect so that finishProcess runs. The approved, declined or
     * aborted result itself was already set from the ENDED state change.
     */
    @Override
    public void onTransactionApproved(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction approved");
        this.provider.disconnectFromAccessory(this.accessory);
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction declined");
        this.provider.disconnectFromAccessory(this.accessory);
    }

    @Override
    public void onTransactionAborted(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction aborted");
        this.provider.disconnectFromAccessory(this.accessory);
    }

    /**
     * Only the failure outcome records an error, which keeps finishProcess from setting a result
     * code.
     */
    @Override
    public void onTransactionFailure(Transaction transaction, MposError error) {
        Log.d("CardPresentTransactionProcess", "transaction failure");
        stateTracker.setError(error);
        this.provider.disconnectFromAccessory(this.accessory);
    }

    /**
     * The tracker goes back to PROCESSING first. The listener call is then dispatched so the app
     * answers through one of the continueWith methods.
     */
    @Override
    public void onTransactionActionRequired(final Transaction transaction,
                                            final TransactionAction action, final TransactionActionSupport actionSupport) {
        Log.i("CardPresentTransactionProcess", "tx action required");

        stateTracker.setState(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING);

        dispatch(new Runnable() {

            @Override
            public void run() {
                // Checked when the runnable runs, because the listener may be removed between
                // scheduling and execution.
                if (processListener == null) {
                    return;
                }
                if (TransactionAction.CUSTOMER_SIGNATURE
                        .equals(action)) {
                    processListener.onCustomerSignatureRequired(CardPresentTransactionProcess.this, transaction);
                } else {
                    if (TransactionAction.CUSTOMER_IDENTIFICATION
                            .equals(action)) {
                        processListener
                                .onCustomerVerificationRequired(CardPresentTransactionProcess.this, transaction);
                    } else {
                        if (TransactionAction.APPLICATION_SELECTION
                                .equals(action)) {
                            // The raw action support is converted to the application-selection
                            // type to get the list of applications shown to the user. An action
                            // outside the three handled here notifies nothing.
                            ApplicationSelectionTransactionActionSupport applicationSelectionSupport = new DefaultTransactionActionSupportFactory()
                                    .createApplications(action, actionSupport);

                            final List<ApplicationInformation> applications = applicationSelectionSupport.getApplications();

                            processListener
                                    .onApplicationSelectionRequired(CardPresentTransactionProcess.this,
                                            transaction,
                                            applications);
                        }
                    }
                }
            }

        });
    }

    /**
     * Only logs. The abort result arrives through the ENDED state change and onTransactionAborted,
     * which disconnects.
     */
    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
        Log.i("CardPresentTransactionProcess", "tx abort success");
    }

    /**
     * A failed abort leaves the transaction running; the process finishes through the transaction
     * and disconnect callbacks.
     */
    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        Log.i("CardPresentTransactionProcess", "tx abort failure=" + error);
    }
}
