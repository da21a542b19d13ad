/*
 * Runs one card-present payment from reader connection to completion, and turns provider and
 * accessory callbacks into status posts for the caller's listener. start connects the accessory
 * and then runs the configured preparation steps. When the steps finish, the transaction is either
 * looked up by session identifier or registered, online or offline; either success leads to an
 * accessory update and then to provider.startTransaction. The constructor registers the instance
 * with the provider as five kinds of listener, and complete removes them; ending paths reach
 * complete either directly or through disconnectAccessory. The abortRequested, abortable, finished
 * and disconnecting flags decide when an abort is acted on and keep the teardown from running
 * twice.
 */
package io.mpos.process;

import android.graphics.Bitmap;

import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DefaultDisplayUpdateSupportFactory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.displayupdate.PINDisplayUpdateSupport;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.factory.TransactionProcessStatusPoster;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.steps.ProcessStepCallback;
import io.mpos.steps.ProcessStepChain;
import io.mpos.steps.ProcessStepContext;
import io.mpos.steps.TransactionProcessContext;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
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
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * CardPresentTransactionProcess allows card payments to be processed using mPOS accessories such as a card reader.
 */
public final class CardPresentTransactionProcess implements AccessoryComponentListener,
        ProviderComponentListener, TransactionListener, TransactionLookupWithSessionIdentifierListener, TransactionRegisterListener, StartableTransactionProcess {

    /**
     * Also handed to the status poster, so its log lines share this tag.
     */
    private static final String LOG_TAG = "CardPresentTransactionProcess";

    /**
     * Shared profiler; start opens the process measurement and complete closes and persists it.
     */
    private Profiler profiler = Profiler.getInstance();

    /**
     * Held as the concrete DefaultProvider because the constructor casts whatever Provider it
     * receives.
     */
    DefaultProvider provider;
    private EventDispatcher eventDispatcher;

    private DefaultAccessoryModule accessoryModule;
    /**
     * Marks a card process as ongoing from start until complete.
     */
    private ProcessTracker processTracker;

    /**
     * Null until a session lookup or a registration succeeds. Every continue and abort call passes
     * this value to the provider, so before that point they pass null.
     */
    protected Transaction transaction;
    /**
     * When non-null, the process looks up an existing transaction instead of registering a new
     * one. Lookup callbacks whose identifier differs from this value are ignored.
     */
    protected String sessionIdentifier;
    /**
     * Null when the caller passed none; otherwise it holds a DefaultTransactionParameters built
     * from the caller's object.
     */
    protected TransactionParameters transactionParameters;
    private AccessoryParameters accessoryParameters;
    /**
     * Never null after construction; its step list drives the preparation chain started after
     * connect.
     */
    TransactionProcessParameters processParameters;

    /**
     * Posts every status, error and final result, and holds the current process details that
     * requestAbort inspects.
     */
    protected TransactionProcessStatusPoster stateNotifier;
    protected TransactionProcessListener listener;
    /**
     * Chooses between the online and offline variants of registration and accessory update.
     */
    TransactionMode mode = TransactionMode.ONLINE;

    protected Accessory accessory;
    /**
     * Passed with every localized status so texts can differ for refunds; recomputed from the
     * transaction after a session lookup.
     */
    boolean refund = false;
    /**
     * Tracks whether the current transaction state allows an abort; onTransactionStateChange sets
     * it true or false for each known state.
     */
    private boolean abortable = true;
    /**
     * Set by the first accepted requestAbort and never cleared. Checkpoints after connect, after
     * the steps, after registration and after the update turn it into abortProcess(true).
     */
    boolean abortRequested = false;
    /**
     * Set by the first abortProcess call so the ABORTED state and the teardown are applied only
     * once.
     */
    private boolean finished = false;
    /**
     * Set just before a real disconnect starts and not reset here, so later disconnectAccessory
     * calls return early instead of disconnecting twice.
     */
    private boolean disconnecting = false;

    /**
     * Created only after a successful connect; requestAbort aborts it while the process is in the
     * PREPARING state.
     */
    ProcessStepChain stepProcess;
    /**
     * True until provider.startTransaction is called. Before that, abort results tear down the
     * reader themselves; afterwards they leave teardown to onTransactionAborted and the other end
     * callbacks, which call disconnectAccessory.
     */
    boolean disconnectWhenAborted = true;

    /**
     * Kept so requestAbort can cancel a connect or an update that is still running.
     */
    private AccessoryProcess connectProcess;
    private AccessoryProcess updateProcess;

    /**
     * Creates a card present transaction process.
     */
    public CardPresentTransactionProcess(Provider provider, TransactionMode mode, AccessoryModule accessoryModule, ProcessTracker processTracker,
                                         TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters,
                                         TransactionProcessListener listener, String sessionIdentifier) {

        // The mode is taken as given; only ONLINE selects the online calls, and any other value
        // selects the offline ones.
        this.mode = mode;
        this.accessoryModule = (DefaultAccessoryModule) accessoryModule;
        this.processTracker = processTracker;
        this.listener = listener;
        this.sessionIdentifier = sessionIdentifier;

        // A null argument is replaced by default-built parameters, so processParameters.getSteps()
        // can be called later without a null check.
        if (processParameters != null) {
            this.processParameters = processParameters;
        } else {
            this.processParameters = new TransactionProcessParameters.Builder().build();
        }

        // The cast succeeds for null, so a missing provider reaches the explicit
        // IllegalStateException below. A provider that is not a DefaultProvider fails here with
        // ClassCastException.
        this.provider = (DefaultProvider) provider;
        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }
        // The dispatcher is fetched once and used for every listener callback this process fires.
        this.eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();

        if (transactionParameters != null) {
            this.transactionParameters = new DefaultTransactionParameters(transactionParameters);
        }
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }

        // True only when parameters exist and their type is REFUND; with only a session identifier
        // it starts false until the lookup result sets it.
        this.refund = (this.transactionParameters == null ? false : this.transactionParameters.getType() == TransactionType.REFUND);
        this.stateNotifier = new TransactionProcessStatusPoster(LOG_TAG, this, eventDispatcher, this.listener);
        // The first status is posted during construction, before start is called.
        this.stateNotifier.postLocalizedStatus(TransactionProcessDetailsStateDetails.INITIALIZED, this.refund);

        // These registrations make the provider call back into this instance. complete removes
        // exactly these five, so an instance that is never started stays registered.
        this.provider.addTransactionListener(this);
        this.provider.addTransactionRegisterListener(this);
        this.provider.addAccessoryComponentListener(this);
        this.provider.addProviderComponentListener(this);
        this.provider.addTransactionLookupWithSessionIdentifierListener(this);
    }

    /**
     * Triggers this process to start.
     */
    @Override
    public final void start() {
        // Resets the profiler for this trigger source before the measurement is opened, so earlier
        // entries do not mix into this run.
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, mode);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction using process CardPresentTransactionProcess");

        processTracker.setCardProcessOngoing(true);

        // The connecting status is posted only when the reader is not already connected. With a
        // connected reader the status stays INITIALIZED until the steps post their own.
        if (!accessoryModule.isConnected(accessoryParameters)) {
            stateNotifier.postLocalizedStatus(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY, refund);
        }

        // Connect results arrive through this listener; its onCompleted is where the flow
        // continues or ends.
        connectProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess sender, Accessory accessory, AccessoryProcessDetails details) {
                // Only the retry detail reaches the caller, re-posted as waiting for reader with
                // the connect process's information text; every other detail is dropped.
                switch (details.getStateDetails()) {
                    case INITIALIZED:
                    case CONNECTING_TO_ACCESSORY:
                    case DISCONNECTING_FROM_ACCESSORY:
                    case CHECKING_FOR_UPDATE:
                    case UPDATING_ACCESSORY:
                    case PROVISIONING_ACCESSORY:
                    case COMPLETED:
                    case FAILED:
                        //ignore, this information should not be shown
                        break;
                    case CONNECTING_TO_ACCESSORY_RETRYING:
                        stateNotifier.postStatusWithInfo(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER, details.getInformation());
                        break;
                    case ABORTED:
                        break;
                }
            }

            @Override
            public void onCompleted(AccessoryProcess sender, Accessory accessory, AccessoryProcessDetails details) {
                // A cancelled connect has no accessory to release, so abortProcess(false)
                // completes without disconnecting.
                if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                    Log.i(LOG_TAG, "accessory connect cancelled");
                    abortProcess(false);
                    return;
                } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                    final MposError error = details.getError();
                    Log.i(LOG_TAG, "acc connect failure=" + details.getError());

                    stateNotifier.postError(error, refund, false);
                    complete();
                } else {
                    Log.i(LOG_TAG, "acc connect");

                    // Stored before the steps run, because the step context's getAccessory and the
                    // later update and start calls read this field.
                    CardPresentTransactionProcess.this.accessory = accessory;

                    // Abort checkpoint right after the connect: an abort that came in while
                    // connecting is applied now, with a disconnect.
                    if (abortRequested) {
                        abortProcess(true);
                    } else {
                        // The step chain reports through this callback and reaches process data
                        // through the TransactionProcessContext passed after it.
                        stepProcess = new ProcessStepChain(new ProcessStepContext(), new ProcessStepCallback() {
                            @Override
                            public void onFinished() {
                                // Abort checkpoint after the preparation steps and before any
                                // server call.
                                if (abortRequested) {
                                    abortProcess(true);
                                } else {
                                    // The lookup result arrives in
                                    // onTransactionLookupWithSessionIdentifierSuccess or Failure;
                                    // the registration result arrives in
                                    // onTransactionRegisterSuccess or Failure.
                                    if (sessionIdentifier != null) {
                                        stateNotifier.postLocalizedStatus(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING, refund);
                                        provider.lookupTransactionWithSessionIdentifier(sessionIdentifier);
                                    } else {
                                        transactionParameters.getType();
                                        stateNotifier.postLocalizedStatus(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_REGISTERING, refund);
                                        if (mode == TransactionMode.ONLINE) {
                                            provider.registerTransaction(transactionParameters);
                                        } else {
                                            provider.registerTransactionOffline(transactionParameters);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(MposError error) {
                                // A step failure posts the error and releases the reader; the
                                // completion then comes from disconnectAccessory.
                                stateNotifier.postError(error, refund, false);
                                disconnectAccessory();
                            }
                        }, new TransactionProcessContext() {
                            @Override
                            public void setProcessDetailsState(TransactionProcessDetailsStateDetails processDetailsDetails) {
                                stateNotifier.postLocalizedStatus(processDetailsDetails, refund);
                            }

                            @Override
                            public Accessory getAccessory() {
                                return CardPresentTransactionProcess.this.accessory;
                            }

                            @Override
                            public String getSessionIdentifier() {
                                return sessionIdentifier;
                            }

                            @Override
                            public TransactionParameters getTransactionParameters() {
                                return transactionParameters;
                            }
                        });

                        // Starts the chain with the caller's configured steps; onFinished or
                        // onError above picks the flow up again.
                        stepProcess.start(processParameters.getSteps());
                    }
                }
            }
        });
    }

    /**
     * Aborts current transaction.
     *
     * @param abortReason type of abort reason
     */
    private void abortTransaction(final AbortReason abortReason) {
        // A null reason calls the provider overload without a reason. The outcome comes back
        // through onTransactionAbortSuccess or onTransactionAbortFailure.
        if (abortReason == null) {
            provider.abortTransaction(transaction);
        } else {
            provider.abortTransaction(transaction, abortReason);
        }
    }

    /**
     * Listener calls go through the platform event dispatcher instead of running on the thread
     * that delivered the provider callback.
     */
    private void dispatchToListener(Runnable runnable) {
        eventDispatcher.fire(runnable);
    }

    /**
     * Moves the process to ABORTED and tears it down. Pass true once an accessory is connected so
     * it is released; pass false to complete directly.
     */
    private void abortProcess(boolean disconnect) {
        if (finished) {
            return;
        }

        finished = true;
        stateNotifier.updateState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);

        if (disconnect) {
            disconnectAccessory();
        } else {
            complete();
        }

    }

    /**
     * Synchronized together with the disconnecting flag, so concurrent end callbacks start at most
     * one disconnect.
     */
    final synchronized void disconnectAccessory() {
        if (disconnecting) {
            Log.d(LOG_TAG, "Disconnect is ongoing");
            return;
        }

        // With keep-alive set, a reader that is not in the CONNECTED_BUT_UNAVAILABLE state stays
        // connected and the process completes at once. An unavailable reader is disconnected even
        // under keep-alive.
        if (accessoryParameters.isKeepAlive() && accessory.getConnectionState() != AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            Log.i(LOG_TAG, "accessory params indicate keep alive");
            complete();
        } else {
            disconnecting = true;

            // The process completes only when the disconnect reports back, whether or not it
            // reports an error.
            accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                @Override
                public void onStatusChanged(AccessoryProcess sender, Accessory accessory, AccessoryProcessDetails details) {

                }

                @Override
                public void onCompleted(AccessoryProcess sender, Accessory accessory, AccessoryProcessDetails details) {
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
     * Called after a lookup or a registration succeeds. It checks for a pending abort first, then
     * updates the reader online or offline; results go to updateListener.
     */
    private void startAccessoryUpdate() {
        if (abortRequested) {
            abortProcess(true);
        } else {
            if (mode == TransactionMode.ONLINE) {
                updateProcess = accessoryModule.updateAccessory(accessory, updateListener);
            } else {
                updateProcess = accessoryModule.updateAccessoryOffline(accessory, updateListener);
            }
        }
    }

    private final AccessoryUpdateListener updateListener = new AccessoryUpdateListener() {
        @Override
        public void onStatusChanged(AccessoryProcess sender, Accessory acc, AccessoryProcessDetails details) {
            // Only an update that is actually running is shown, as connecting-to-accessory
            // updating; checks and other details are dropped.
            switch (details.getStateDetails()) {
                case INITIALIZED:
                case CONNECTING_TO_ACCESSORY:
                case CHECKING_FOR_UPDATE:
                case PROVISIONING_ACCESSORY:
                case COMPLETED:
                case FAILED:
                case ABORTED:
                case CONNECTING_TO_ACCESSORY_RETRYING:
                    break;
                case UPDATING_ACCESSORY:
                    stateNotifier.postLocalizedStatus(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING, refund);
                    break;
            }
        }

        @Override
        public void onCompleted(AccessoryProcess sender, Accessory accessory, AccessoryProcessDetails details) {
            // A cancelled update aborts the registered transaction. Because disconnectWhenAborted
            // is still true at this point, the abort result handlers disconnect the reader.
            if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                Log.d(LOG_TAG, "accessory update cancelled");

                abortTransaction(null);
            } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                Log.d(LOG_TAG, "accessory update failed");
                final MposError error = details.getError();

                stateNotifier.postError(error, refund, false);
                AbortReason abortReason = AbortReason.ACCESSORY_ERROR;
                if (details.getError().getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED)
                    abortReason = AbortReason.ACCESSORY_NOT_WHITELISTED;

                abortTransaction(abortReason);
            } else {
                Log.d(LOG_TAG, "accessory update success");
                // Abort checkpoint after the update and before the transaction is started.
                if (abortRequested) {
                    abortProcess(true);
                    return;
                }
                stateNotifier.postLocalizedStatus(TransactionProcessDetailsStateDetails.PROCESSING, refund);

                // Hands the transaction to the reader. From here on, state changes, actions,
                // display text and the final result arrive through the provider callbacks below.
                provider.startTransaction(transaction, CardPresentTransactionProcess.this.accessory);
                // Once the transaction is running, abort results no longer disconnect, because the
                // end callbacks do that.
                disconnectWhenAborted = false;
            }
        }
    };

    /**
     * Closes the process. Will be called at the end of the process.
     */
    protected final void complete() {
        // The final information is posted only when no error was posted. For a DECLINED result it
        // is the string built from the transaction's status-details code; for every other result
        // it is null.
        if (!stateNotifier.hasError()) {
            String information = null;
            if (stateNotifier.getProcessDetails().getState() == TransactionProcessDetailsState.DECLINED) {
                information = new DTOConversionHelper().createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode());

            }
            stateNotifier.postInformation(information, refund);
        }
        // The profiler entry records the transaction status, or notes that no transaction was ever
        // obtained.
        if (transaction != null) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed without transaction");
        }
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        // The card-process flag is cleared before the poster completes and before the provider
        // listeners are detached.
        processTracker.setCardProcessOngoing(false);
        stateNotifier.complete();
        // Cleared so getAccessory returns null once the process has ended.
        accessory = null;
        // Detaches the five listeners added in the constructor, so later provider events no longer
        // reach this instance.
        provider.removeTransactionListener(this);
        provider.removeTransactionRegisterListener(this);
        provider.removeAccessoryComponentListener(this);
        provider.removeProviderComponentListener(this);
        provider.removeTransactionLookupWithSessionIdentifierListener(this);
    }

    // #######################################
    // TransactionProcess callback interface
    // #######################################

    /**
     * This method will continue a transaction waiting for a customer signature. A paremeter can
     * be set to decide if the customer has signed and therefore the transaction can be authorized,
     * or if the customer did not sign and the transaction will be aborted.
     *
     * @param signature signature image as bytes
     * @param isSigned  if customer signed or not
     */
    @Override
    public final void continueWithCustomerSignature(final byte[] signature,
                                                    final boolean isSigned) {
        // requestAbort also calls this method with null bytes and false to decline a pending
        // signature.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForSignatureAction(signature, isSigned);
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    @Override
    public void continueWithCustomerSignature(Bitmap signature, boolean isSigned) {
        // The bitmap is converted to bytes and sent through the byte-array overload, so both
        // overloads send the same action.
        byte[] bytes = DisplayLineHelper.bitmapToBytes(signature);
        continueWithCustomerSignature(bytes, isSigned);
    }

    /**
     * This method will continue the transaction, allowing a customer signature to be added to the receipt for later verification.
     */
    @Override
    public final void continueWithCustomerSignatureOnReceipt() {
        // Sent under the same CUSTOMER_SIGNATURE action as an on-screen signature; only the
        // response built by the factory differs.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForSignatureOnReceiptAction();
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    /**
     * This method will continue a transaction waiting for a customer identification. A parameter can
     * be set to decide if the customer has successfully authenticated and therefore the transction can be
     * authorized, or if the customer could not authenticate and the transaction will be aborted.
     *
     * @param isVerified flag indicating whether the card holder can be successfullly verified or not.
     *                   A value of 'true' tells the transaction to continue, whereas 'false' the transaction will be declined/aborted.
     */
    @Override
    public final void continueWithCustomerIdentityVerified(final boolean isVerified) {
        // requestAbort calls this with false to abort during customer identification.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForIdentificationAction(isVerified);
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_IDENTIFICATION, response);
    }


    /**
     * This method will continue a transaction waiting for an application selection. An
     * application has to be provided which has been selected by the customer and therefore the transction can be
     * processed. In order to obtain a list of selectable applications, use one of the callbacks
     * on the {@link TransactionProcessListener} interface.
     *
     * @param application The application to be selected for processing the transaction.
     */
    @Override
    public final void continueWithSelectedApplication(final ApplicationInformation application) {
        // The selected application is wrapped in a response for the APPLICATION_SELECTION action.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForApplicationSelection(application);
        provider.continueTransaction(transaction, TransactionAction.APPLICATION_SELECTION, response);
    }

    /**
     * This method will continue a transaction waiting for a credit debit decision. The method to be used for selecting the cards credit part.
     */
    @Override
    public void continueCreditDebitSelectionWithCredit() {
        // The credit and debit choices both answer CREDIT_DEBIT_SELECTION; only the factory
        // response differs.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory().createResponseForCreditDebitSelectionWithCredit();
        provider.continueTransaction(transaction, TransactionAction.CREDIT_DEBIT_SELECTION, response);
    }

    /**
     * This method will continue a transaction waiting for a credit debit decision. The method to be used for selecting the cards debit part.
     */
    @Override
    public void continueCreditDebitSelectionWithDebit() {
        // Debit counterpart of the credit choice, sent under the same action.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory().createResponseForCreditDebitSelectionWithDebit();
        provider.continueTransaction(transaction, TransactionAction.CREDIT_DEBIT_SELECTION, response);
    }

    /**
     * Get current {@link Transaction} associated with this process.
     *
     * @return associated {@link Transaction}
     */
    @Override
    public final Transaction getTransaction() {
        return transaction;
    }

    /**
     * Get {@link Accessory} this transaction is currently processed against.
     *
     * @return {@link Accessory}
     */
    @Override
    public final Accessory getAccessory() {
        return accessory;
    }

    /**
     * Get current {@link TransactionProcessDetails} associated with this process.
     *
     * @return associated {@link TransactionProcessDetails}
     */
    @Override
    public final TransactionProcessDetails getDetails() {
        // Reads the details held by the status poster, so it reflects the latest status posted.
        return stateNotifier.getProcessDetails();
    }

    @Override
    public boolean canBeAborted() {
        // Uses the same test as requestAbort, so true here means the next requestAbort will be
        // accepted.
        return !abortRequested && abortable;
    }

    /**
     * Tries to abort this process if it's in the correct state to do so.
     */
    @Override
    public boolean requestAbort() {
        // Logs the current transaction, accessory and details so the point in the flow where the
        // abort arrived can be traced.
        Log.i(LOG_TAG, "transaction=" + transaction + " accessory=" + accessory + " details=" + stateNotifier.getProcessDetails());
        // Only the first request while abortable is accepted. Later ones, or any made during a
        // non-abortable transaction state, return false and change nothing.
        if (!abortRequested && abortable) {
            abortRequested = true;
            Log.d(LOG_TAG, "abort requested and will be processed");

            // What gets cancelled depends on the current status. While connecting, a running
            // connect process is cancelled first; otherwise an update is cancelled if the detail
            // is checking for update.
            if (stateNotifier.getProcessDetails().getState() == TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY) {
                TransactionProcessDetailsStateDetails details = stateNotifier.getProcessDetails().getStateDetails();
                if (connectProcess != null && connectProcess.canBeAborted()) {
                    Log.d(LOG_TAG, "cancelling connect to accessory");
                    connectProcess.requestAbort();
                } else if (details == TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE
                        && updateProcess != null && updateProcess.canBeAborted()) {
                    Log.d(LOG_TAG, "cancelling accessory update");
                    updateProcess.requestAbort();
                }
            } else if (stateNotifier.getProcessDetails().getState() == TransactionProcessDetailsState.PREPARING && stepProcess != null) {
                Log.d(LOG_TAG, "aborting process steps");
                stepProcess.abort();
            } else if (transaction != null
                    && stateNotifier.getProcessDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION) {
                Log.d(LOG_TAG, "aborting transaction");
                abortTransaction(null);
            } else if (transaction != null
                    && stateNotifier.getProcessDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
                switch (transaction.getState()) {
                    case AWAITING_SIGNATURE:
                        Log.d(LOG_TAG, "aborting transaction during signature");
                        continueWithCustomerSignature((byte[]) null, false);
                        break;
                    case AWAITING_IDENTIFICATION:
                        Log.d(LOG_TAG, "aborting transaction during customer identification");
                        continueWithCustomerIdentityVerified(false);
                        break;
                    case AWAITING_APPLICATION_SELECTION:
                    case AWAITING_CREDIT_DEBIT_SELECTION:
                        Log.d(LOG_TAG, "aborting transaction during application/creditDebit selection");
                        abortTransaction(null);
                        break;
                }
            } else {
                // In any other state only the flag is set; the next checkpoint, or the end of the
                // transaction, finishes the process.
                Log.d(LOG_TAG, "nothing to abort at the moment, will quit gracefully");
            }
            // True means the request was recorded, not that anything has been cancelled yet.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void removeTransactionProcessListener() {
        // The status poster gets the same listener value, so status posts and the direct
        // dispatches in this class stay in step.
        this.listener = null;
        if (stateNotifier != null) {
            stateNotifier.setListener(null);
        }
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        // Setting a listener again also lets a pending action dispatch reach it if that dispatch
        // has not yet run.
        this.listener = listener;
        if (stateNotifier != null) {
            stateNotifier.setListener(listener);
        }
    }

    // #######################################
    // AccessoryCallback interface methods
    // #######################################

    @Override
    public void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState state, int level) {

    }

    /**
     * Card and key events are not used here; transaction progress comes through the state-change
     * and display-update callbacks.
     */
    @Override
    public void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent cardEvent) {

    }

    @Override
    public void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent keyEvent) {

    }

    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction) {
        // The provider reports lookups to every registered listener, so only results for this
        // process's own session identifier are handled.
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i(LOG_TAG, "tx lookup success");
            this.transaction = transaction;
            // The refund flag is taken from the looked-up transaction, because no transaction
            // parameters may have been given.
            this.refund = this.transaction.getType().isRefund();
            this.stateNotifier.setTransaction(transaction);

            // A looked-up transaction goes through the same accessory update step as a newly
            // registered one.
            startAccessoryUpdate();
        }
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error) {
        // Failures for other session identifiers are ignored; a match posts the error and releases
        // the reader.
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i(LOG_TAG, "tx lookup failure=" + error);

            stateNotifier.postError(error, refund, false);
            disconnectAccessory();
        }
    }

    @Override
    public void onTransactionRegisterSuccess(Transaction transaction) {
        // Abort checkpoint after registration. The new transaction is not stored, and the reader
        // is disconnected without a server-side abort.
        if (abortRequested) {
            abortProcess(true);
            return;
        }

        Log.i(LOG_TAG, "tx registration success");
        this.transaction = transaction;
        this.stateNotifier.setTransaction(transaction);

        // Only listeners that implement the registration interface get onRegistered. The runnable
        // reads the listener and transaction fields when it runs, not when it is queued.
        if (listener instanceof TransactionProcessWithRegistrationListener) {
            dispatchToListener(new Runnable() {
                @Override
                public void run() {
                    ((TransactionProcessWithRegistrationListener) listener).onRegistered(CardPresentTransactionProcess.this, CardPresentTransactionProcess.this.transaction);
                }
            });
        }

        // Registration is followed by the accessory update, which then starts the transaction.
        startAccessoryUpdate();
    }

    @Override
    public void onTransactionRegisterFailure(MposError error) {
        // The developer info and the error itself are logged separately before the error is posted
        // and the reader released.
        Log.i(LOG_TAG, error.getDeveloperInfo());
        Log.i(LOG_TAG, "tx registration failure=" + error);

        stateNotifier.postError(error, refund, false);
        disconnectAccessory();
    }

    // #######################################
    // AccessoryComponentListener interface methods
    // #######################################

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState state) {

    }

    // #######################################
    // ProviderCallback interface methods
    // #######################################

    @Override
    public void onTransactionStateChange(Transaction transaction, TransactionState state, boolean isFinal) {
        // Defaults apply to states not mapped below. For example AWAITING_EXECUTION posts
        // PROCESSING with PROCESSING details, and AWAITING_PIN keeps the PROCESSING state and only
        // changes the detail.
        TransactionProcessDetailsState processState = TransactionProcessDetailsState.PROCESSING;
        TransactionProcessDetailsStateDetails processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING;

        // A null state is ignored before the log line, which reads the transaction's status and
        // code.
        if (state == null)
            return;

        Log.d(LOG_TAG, "--> Transaction State: " + state + " status:" + transaction.getStatus() + " status code:" + transaction.getStatusDetails().getCode().name());

        // Updates abortable for every known state. Example: AWAITING_CARD sets it true, so a
        // requestAbort then aborts the transaction; AWAITING_PIN sets it false, so requestAbort
        // returns false.
        switch (state) {
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_APPLICATION_SELECTION:
            case IDLE:
            case AWAITING_CARD:
                abortable = true;
                break;
            case AWAITING_EXECUTION:
            case AWAITING_AMOUNT_CONFIRMATION:
            case AWAITING_CARD_IDENTIFICATION:
            case AWAITING_CARD_REMOVAL:
            case AWAITING_PIN:
            case ENDED:
            case UNKNOWN:
            case AWAITING_COMPLETION:
                abortable = false;
                break;
        }

        // Maps the transaction state to a process state and detail. An ENDED transaction whose
        // status is none of the six listed keeps the PROCESSING defaults.
        switch (state) {
            case ENDED:
                if (TransactionStatus.APPROVED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.APPROVED;
                    processStateDetails = TransactionProcessDetailsStateDetails.APPROVED;
                } else if (TransactionStatus.ACCEPTED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.ACCEPTED;
                    processStateDetails = TransactionProcessDetailsStateDetails.ACCEPTED;
                } else if (TransactionStatus.DECLINED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.DECLINED;
                    processStateDetails = TransactionProcessDetailsStateDetails.DECLINED;
                } else if (TransactionStatus.ABORTED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.ABORTED;
                    processStateDetails = TransactionProcessDetailsStateDetails.ABORTED;
                } else if (TransactionStatus.ERROR.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.FAILED;
                    processStateDetails = TransactionProcessDetailsStateDetails.FAILED;
                } else if (TransactionStatus.INCONCLUSIVE.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.INCONCLUSIVE;
                    processStateDetails = TransactionProcessDetailsStateDetails.INCONCLUSIVE;
                }

                break;
            case AWAITING_CARD:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
                break;
            case AWAITING_CARD_REMOVAL:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_REMOVAL;
                break;
            case AWAITING_PIN:
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
                break;
            case AWAITING_COMPLETION:
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED;
                break;
            case AWAITING_APPLICATION_SELECTION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_IDENTIFICATION:
            case AWAITING_SIGNATURE:
                processStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED;
                break;
            case UNKNOWN:
                processState = TransactionProcessDetailsState.FAILED;
                processStateDetails = TransactionProcessDetailsStateDetails.FAILED;
                break;
            // IDLE updates abortable above but posts no status.
            case IDLE:
                return;
        }

        // The status poster's details changed here are what requestAbort and onDisplayUpdate read
        // later.
        stateNotifier.updateState(processState, processStateDetails);
    }

    @Override
    public void onDisplayUpdate(String[] lines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport support) {
        // Without a PIN prompt the current detail is kept, so display text is re-posted under
        // whatever step the process is in.
        TransactionProcessDetailsStateDetails newStateDetails = stateNotifier.getProcessDetails().getStateDetails();
        if (displayUpdateType == DisplayUpdateType.PIN) {
            newStateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;

            // For PIN entry the reader's lines are replaced by text built from the PIN
            // information, using the default display size and the provider's locale.
            PINDisplayUpdateSupport pinDisplayUpdateSupport = new DefaultDisplayUpdateSupportFactory().createPINDisplayUpdateSupport(support);

            lines = DefaultPinInformation.constructPINEntryText(pinDisplayUpdateSupport.getPinInformation(), LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, AbstractProvider.sLocale);
        }

        // Once the transaction has ended, display text is dropped so it cannot overwrite the
        // result that the end callbacks post.
        if (transaction != null && transaction.getState() == TransactionState.ENDED) {
            //ignore: waiting for result until onTransactionXXX is called
        } else {
            // A display update during a pending action posts PROCESSING, which also means
            // requestAbort's pending-action branch no longer matches afterwards.
            if (newStateDetails == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
                newStateDetails = TransactionProcessDetailsStateDetails.PROCESSING;
            }
            stateNotifier.postStatusWithInfo(newStateDetails, DisplayLineHelper.formatLines(lines));
        }
    }

    @Override
    public void onTransactionApproved(Transaction transaction) {
        Log.d(LOG_TAG, "transaction approved");
        // Approval, decline and abort all release the reader, and the disconnect then calls
        // complete.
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
    public void onTransactionFailure(Transaction transaction, MposError error) {
        Log.d(LOG_TAG, "transaction failure");
        // An INCONCLUSIVE transaction posts the error with the last flag set to true; any other
        // status passes false.
        if (transaction.getStatus() == TransactionStatus.INCONCLUSIVE) {
            stateNotifier.postError(error, refund, true);
        } else {
            stateNotifier.postError(error, refund, false);
        }

        disconnectAccessory();
    }

    @Override
    public void onTransactionActionRequired(final Transaction transaction, final TransactionAction action, final TransactionActionSupport actionSupport) {
        Log.i(LOG_TAG, "tx action required");
        // The action-required detail is posted before the listener is called, which is the detail
        // requestAbort checks to answer the action.
        stateNotifier.postLocalizedState(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED, refund);

        dispatchToListener(new Runnable() {
            @Override
            public void run() {
                // The listener is read once so a removal on another thread cannot make it null
                // between the check and the call.
                final TransactionProcessListener current = listener;
                if (current == null) {
                    // The action stays pending for a listener set again later, or for requestAbort.
                    return;
                }
                if (TransactionAction.CUSTOMER_SIGNATURE.equals(action)) {
                    current.onCustomerSignatureRequired(CardPresentTransactionProcess.this, transaction);
                } else if (TransactionAction.CUSTOMER_IDENTIFICATION.equals(action)) {
                    current.onCustomerVerificationRequired(CardPresentTransactionProcess.this, transaction);
                } else if (TransactionAction.APPLICATION_SELECTION.equals(action)) {
                    // The generic action support is converted into application-selection support
                    // to get the list of selectable applications for the listener.
                    DefaultTransactionActionSupportFactory transactionActionSupportFactory =
                            new DefaultTransactionActionSupportFactory();
                    ApplicationSelectionTransactionActionSupport applicationSelectionTransactionActionSupport = transactionActionSupportFactory
                            .createApplications(action, actionSupport);
                    current.onApplicationSelectionRequired(CardPresentTransactionProcess.this, transaction,
                            applicationSelectionTransactionActionSupport.getApplications());
                } else if (TransactionAction.CREDIT_DEBIT_SELECTION.equals(action)) {
                    // Credit or debit selection is delivered only to listeners that implement
                    // BaseTransactionProcessListener; any other listener gets no callback.
                    if (current instanceof BaseTransactionProcessListener) {
                        ((BaseTransactionProcessListener) current).onCreditDebitSelectionRequired(CardPresentTransactionProcess.this, transaction);
                    }
                }
            }
        });
    }

    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
        // Abort results are handled only for this process's current transaction; with no
        // transaction yet, every result is ignored.
        if (this.transaction == null || !this.transaction.equals(transaction)) {
            return;
        }

        Log.i(LOG_TAG, "tx abort success");
        // Keeps the instance delivered with the abort result.
        this.transaction = transaction;
        if (disconnectWhenAborted) {
            disconnectAccessory();
        }
    }

    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        // A failed abort still releases the reader when the transaction had not been started;
        // after it starts, the end callbacks do that.
        if (this.transaction == null || !this.transaction.equals(transaction)) {
            return;
        }

        Log.i(LOG_TAG, "tx abort failure");
        if (disconnectWhenAborted) {
            disconnectAccessory();
        }
    }

}
