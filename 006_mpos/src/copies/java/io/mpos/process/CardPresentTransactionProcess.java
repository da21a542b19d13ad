/*
 * Runs one card-present payment from start to finish. It connects to a card reader through the
 * accessory module, runs the configured preparation steps, and obtains a transaction in one of
 * three ways: it uses the transaction it was given, looks one up by session identifier, or
 * registers a new one online or offline. It then updates the accessory and hands the transaction
 * to the provider. The instance registers itself on the provider at construction and unregisters
 * in cleanup. Provider callbacks are turned into process states and details that are posted
 * through the state notifier. An abort request sets a flag that later steps check, or it cancels
 * whichever sub-process is running at that moment.
 */
package io.mpos.process;

import bolts.Continuation;
import bolts.Task;

import io.mpos.messages.TransactionPromptResolver;
import io.mpos.network.LocalizationUtils;
import io.mpos.internal.process.steps.DefaultStepProvider;
import io.mpos.internal.process.steps.StepContext;
import io.mpos.internal.process.steps.StepListener;
import io.mpos.internal.process.steps.StepRunner;
import io.mpos.processes.TransactionProcessStateNotifier;
import io.mpos.processes.TransactionSupportHelper;
import io.mpos.processes.TransactionTypeResolver;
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
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AbortTransactionListener;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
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
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.DccSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;

/**
 * CardPresentTransactionProcess is the {@link StartableTransactionProcess} implementation for card present transactions.
 */
public class CardPresentTransactionProcess implements AccessoryComponentListener, ProviderComponentListener, TransactionListener,
        TransactionLookupWithSessionIdentifierListener, TransactionRegisterListener, StartableTransactionProcess {

    /**
     * Holds the transaction the caller passed in. It stays null until a session lookup or a
     * registration succeeds, so finish and requestAbort check it for null.
     */
    protected Transaction transaction;
    protected Accessory accessory;
    protected DefaultProvider provider;
    protected AccessoryParameters accessoryParameters;
    protected TransactionProcessParameters processParameters;
    protected TransactionProcessListener processListener;
    /**
     * Keeps the current process state and details and whether an error was posted, and forwards
     * them to the process listener; finish reads its error flag.
     */
    protected TransactionProcessStateNotifier detailsHolder;
    protected String sessionIdentifier;
    protected TransactionParameters transactionParameters;
    protected Profiler profiler = Profiler.getInstance();
    protected EventDispatcher eventDispatcher;
    /**
     * Set only when an abort runs with a session identifier. cleanup removes it from the provider
     * even when it was never set.
     */
    private AbortTransactionListener abortListener;
    /**
     * Recomputed by updateAbortableState on every transaction state change. It starts as true, so
     * the process can be aborted before the first state arrives.
     */
    private boolean abortable = true;
    /**
     * Set once by requestAbort and never cleared. runPreparationSteps, resumeTransaction,
     * onTransactionRegisterSuccess, updateAccessory and startTransaction each check it and turn
     * into an abort.
     */
    private boolean abortRequested = false;
    /**
     * Makes abortProcess run only once, even when several checkpoints see the abort flag.
     */
    private boolean aborted = false;
    /**
     * Set just before the delayed disconnect is scheduled. Any later disconnectAndFinish call
     * returns at once, so the accessory is disconnected and finish is reached at most once through
     * this path.
     */
    private boolean disconnecting = false;
    /**
     * Stays null until runPreparationSteps runs. requestAbort checks it for null before aborting
     * the steps.
     */
    private StepRunner stepRunner;
    private DefaultAccessoryModule accessoryModule;
    private ProcessTracker processTracker;
    /**
     * Handle on the running connect operation, kept so that requestAbort can cancel it.
     */
    private AccessoryProcess connectProcess;
    /**
     * Handle on the running accessory update, kept so that requestAbort can cancel it while the
     * update check is in progress.
     */
    private AccessoryProcess updateProcess;
    private TransactionMode transactionMode = TransactionMode.ONLINE;
    /**
     * Stays true until startTransaction has handed the transaction to the provider. While it is
     * true, the abort-result callbacks finish the process themselves.
     */
    private boolean awaitingStart = true;

    /**
     * All setup is done in initialize, so provider listeners are already registered before start()
     * is called.
     */
    public CardPresentTransactionProcess(Provider provider,
                                         TransactionMode transactionMode,
                                         AccessoryModule accessoryModule,
                                         ProcessTracker processTracker,
                                         TransactionParameters transactionParameters,
                                         AccessoryParameters accessoryParameters,
                                         TransactionProcessParameters processParameters,
                                         TransactionProcessListener processListener,
                                         String sessionIdentifier,
                                         Transaction transaction) {
        this.initialize(provider,
                transactionMode,
                accessoryModule,
                processTracker,
                transactionParameters,
                accessoryParameters,
                processParameters,
                processListener,
                sessionIdentifier,
                transaction);
    }

    /**
     * Saves the collaborators and fills in defaults. It then posts INITIALIZED and subscribes to
     * the provider, which is why this must run before start().
     */
    private void initialize(Provider provider,
                            TransactionMode transactionMode,
                            AccessoryModule accessoryModule,
                            ProcessTracker processTracker,
                            TransactionParameters transactionParameters,
                            AccessoryParameters accessoryParameters,
                            TransactionProcessParameters processParameters,
                            TransactionProcessListener processListener,
                            String sessionIdentifier,
                            Transaction transaction) {
        this.transactionMode = transactionMode;
        // The cast means only DefaultAccessoryModule instances can be used; any other
        // implementation throws ClassCastException here.
        this.accessoryModule = (DefaultAccessoryModule)accessoryModule;
        this.processTracker = processTracker;
        this.processListener = processListener;
        this.sessionIdentifier = sessionIdentifier;

        // When no transaction is given, the field keeps its null default and resumeTransaction
        // later picks a lookup or a registration instead.
        if (transaction != null) {
            this.transaction = transaction;
        }

        if (processParameters != null) {
            this.processParameters = processParameters;
        } else {
            // With no process parameters, an empty builder result is used, so getSteps() is read
            // from these defaults in runPreparationSteps.
            this.processParameters = new TransactionProcessParameters.Builder().build();
        }

        // A null provider passes the cast and is then rejected by the check below. A provider of
        // any other class fails the cast first with ClassCastException.
        this.provider = (DefaultProvider)provider;
        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        // This dispatcher carries every listener callback that fireOnEventThread and the notifier
        // send.
        this.eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();

        if (transactionParameters != null) {
            // Wraps the given parameters in a new DefaultTransactionParameters. A null argument
            // leaves the field null, and that null is then passed to
            // TransactionTypeResolver.resolve and to the registration calls.
            this.transactionParameters = new DefaultTransactionParameters(transactionParameters);
        }
        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }

        // The notifier gets this process and the listener. It posts INITIALIZED at once, so the
        // listener hears about the process before start() is called.
        this.detailsHolder = new TransactionProcessStateNotifier("CardPresentTransactionProcess", this, this.eventDispatcher, processListener);
        this.detailsHolder.postDetailsWithInformation(TransactionProcessDetailsStateDetails.INITIALIZED, TransactionTypeResolver.resolve(this.transactionParameters));
        // Subscribes last, after every field that provider callbacks read has been set.
        addListeners();
    }

    /**
     * Call start() once. It opens a profiler measurement for the chosen mode and marks a card
     * process as ongoing on the tracker, which cleanup clears again. It then begins connecting.
     */
    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, transactionMode);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction using process CardPresentTransactionProcess");
        processTracker.setCardProcessOngoing(true);

        connect();
    }

    /**
     * CONNECTING_TO_ACCESSORY is posted only if the reader is not already connected.
     * connectAccessory runs either way, so an existing connection still goes through the connect
     * listener and sets the accessory field.
     */
    protected void connect() {
        if (!this.accessoryModule.isConnected(this.accessoryParameters)) {
            this.detailsHolder.postDetailsWithInformation(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY, TransactionTypeResolver.resolve(this.transactionParameters));
        }
        this.connectAccessory();
    }

    /**
     * Called once the connect succeeds. It checks for a pending abort, then runs the configured
     * steps. Finishing steps goes on to resumeTransaction, while a failed step posts an error and
     * disconnects.
     */
    private void runPreparationSteps() {
        if (abortRequested) {
            // An abort here disconnects, because the accessory is already connected at this point.
            abortProcess(true, createAbortCallback());
            return;
        }

        stepRunner = new StepRunner(new DefaultStepProvider(), new StepListener() {
            @Override
            public void onStepsCompleted() {
                resumeTransaction();
            }

            @Override
            public void onStepsFailed(MposError error) {
                detailsHolder.postError(error, false, TransactionTypeResolver.resolve(transactionParameters));

                disconnectAndFinish();
            }
        }, new StepContext() {
            @Override
            public void onStateDetailsChanged(TransactionProcessDetailsStateDetails stateDetails) {
                detailsHolder.postDetailsWithInformation(stateDetails, TransactionTypeResolver.resolve(transactionParameters));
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
        });

        stepRunner.run(processParameters.getSteps());
    }

    /**
     * The callback's argument is the disconnect flag from abortProcess. With a session identifier,
     * the provider is asked to abort that session as MERCHANT_ABORTED, and both success and
     * failure lead to the same finishAbort. Without one, it finishes at once.
     */
    private AbortCallback createAbortCallback() {
        return new AbortCallback() {
            @Override
            public void onAbortDone(final boolean finish) {
                if (sessionIdentifier != null) {
                    abortListener = new AbortTransactionListener() {
                        @Override
                        public void onTransactionAbortSuccess() {
                            finishAbort(finish);
                        }

                        @Override
                        public void onTransactionAbortFailure(MposError error) {
                            finishAbort(finish);
                        }
                    };
                    // The listener is added before abortTransaction is called, so a result the
                    // provider reports straight away is not missed. cleanup removes it.
                    provider.addTransactionVoidingListener(abortListener);
                    provider.abortTransaction(sessionIdentifier, AbortReason.MERCHANT_ABORTED);
                } else {
                    finishAbort(finish);
                }
            }
        };
    }

    /**
     * Picks how to get a transaction, in priority order: a given transaction object, then a lookup
     * by session identifier, then a new registration. For example, if both a transaction and a
     * session identifier are present, no lookup happens.
     */
    private void resumeTransaction() {
        if (abortRequested) {
            abortProcess(true, createAbortCallback());
            return;
        }
        if (this.transaction != null) {
            //there is a transaction referenced by the process
            this.detailsHolder.setTransaction(this.transaction);
            // When a transaction object is present, no lookup or registration is needed, so the
            // flow goes straight on to the support setup and the accessory update.
            prepareTransactionSupport();
            updateAccessory();
        } else if (this.sessionIdentifier != null) {
            //there is a session Identifier referenced by the process
            this.detailsHolder.postDetailsWithInformation(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING, TransactionTypeResolver.resolve(this.transactionParameters));
            // The result comes back through onTransactionLookupWithSessionIdentifierSuccess or
            // Failure, because this instance is registered as a lookup listener.
            this.provider.lookupTransactionWithSessionIdentifier(this.sessionIdentifier);
        } else {
            //there is no transaction object to reference to
            this.detailsHolder.postDetailsWithInformation(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_REGISTERING, TransactionTypeResolver.resolve(this.transactionParameters));
            registerTransaction();
        }
    }

    /**
     * The mode chosen at construction picks online or offline registration. The outcome arrives in
     * onTransactionRegisterSuccess or onTransactionRegisterFailure.
     */
    private void registerTransaction() {
        if (transactionMode == TransactionMode.ONLINE) {
            provider.registerTransaction(transactionParameters);
        } else {
            provider.registerTransactionOffline(transactionParameters);
        }
    }

    /**
     * Subscribes to five provider listener kinds. removeListeners must remove exactly the same
     * set, or callbacks would keep arriving after the process has finished.
     */
    protected void addListeners() {
        //provider listeners
        this.provider.addTransactionListener(this);
        this.provider.addTransactionRegisterListener(this);
        this.provider.addAccessoryComponentListener(this);
        this.provider.addProviderComponentListener(this);
        this.provider.addTransactionLookupWithSessionIdentifierListener(this);
    }

    protected void removeListeners() {
        //provider listeners
        this.provider.removeTransactionListener(this);
        this.provider.removeTransactionRegisterListener(this);
        this.provider.removeAccessoryComponentListener(this);
        this.provider.removeProviderComponentListener(this);
        this.provider.removeTransactionLookupWithSessionIdentifierListener(this);
    }

    /**
     * Starts the connect and keeps its handle for requestAbort. The listener decides whether the
     * process aborts, fails or moves on to the preparation steps.
     */
    private void connectAccessory() {
        connectProcess = accessoryModule.connectToAccessory(this.accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                switch (details.getStateDetails()) {
                    // Only the retrying detail is passed on, as
                    // CONNECTING_TO_ACCESSORY_WAITING_FOR_READER together with the connect
                    // details' information. Every other connect detail is dropped.
                    case CONNECTING_TO_ACCESSORY_RETRYING:
                        detailsHolder.postDetailsWithInformation(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER, details.getInformation());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                    Log.i("CardPresentTransactionProcess", "accessory connect cancelled");
                    // A cancelled connect aborts without disconnecting, because no accessory was
                    // stored.
                    abortProcess(false, createAbortCallback());
                } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                    MposError error = details.getError();
                    Log.i("CardPresentTransactionProcess", "acc connect failure=" + details.getError());
                    detailsHolder.postError(error, false, TransactionTypeResolver.resolve(transactionParameters));

                    // A failed connect finishes directly, without a disconnect, since the
                    // accessory field is still null.
                    finish();
                } else {
                    Log.i("CardPresentTransactionProcess", "acc connect");
                    //connect was successful
                    CardPresentTransactionProcess.this.accessory = accessory;

                    // Every other outcome takes the success path. The accessory is stored first
                    // because the steps and the later calls read it from the field.
                    runPreparationSteps();
                }
            }
        });
    }

    private void startTransaction() {
        // Abort checkpoint after the accessory update and before the transaction is started.
        if (abortRequested) {
            abortProcess(true, createAbortCallback());
            return;
        }
        // PROCESSING is posted before the provider starts, so the state callbacks that follow
        // replace it.
        this.detailsHolder.postDetailsWithInformation(TransactionProcessDetailsStateDetails.PROCESSING, TransactionTypeResolver.resolve(this.transactionParameters));
        this.provider.startTransaction(transaction, accessory);
        // Cleared only after the provider has the transaction. From now on, the abort-result
        // callbacks leave finishing to the other provider callbacks.
        awaitingStart = false;
    }

    /**
     * A null reason uses the provider overload without a reason. The accessory-update failure path
     * passes a specific reason instead.
     */
    private void abortTransaction(AbortReason reason) {

        if (reason == null) {
            provider.abortTransaction(transaction);
        } else {
            provider.abortTransaction(transaction, reason);
        }
    }

    /**
     * Moves listener calls onto the dispatcher's thread instead of the provider callback's thread.
     */
    private void fireOnEventThread(Runnable runnable) {
        eventDispatcher.fire(runnable);
    }

    /**
     * Aborts the process.
     *
     * @param disconnect Indicates if accessory is about to be disconnected after abort is done.
     * @param callback Completes the abort.
     */
    private void abortProcess(boolean disconnect, AbortCallback callback) {
        // Repeated calls do nothing, so the ABORTED state is posted once and the callback runs
        // once.
        if (aborted) {
            return;
        }

        aborted = true;

        detailsHolder.postState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);

        // The callback decides whether to contact the provider for a session abort before it
        // disconnects or finishes.
        callback.onAbortDone(disconnect);
    }

    /**
     * disconnect is true when an accessory is connected. A cancelled connect passes false and goes
     * straight to finish.
     */
    private void finishAbort(boolean disconnect) {
        if (disconnect) {
            disconnectAndFinish();
        } else {
            finish();
        }
    }

    private interface AbortCallback {
        void onAbortDone(boolean disconnect);
    }

    /**
     * It needs non-null accessoryParameters and accessory, both of which are read below. It is
     * synchronized together with the disconnecting flag so that two terminal callbacks cannot both
     * start a disconnect.
     */
    private synchronized void disconnectAndFinish() {
        if (disconnecting) {
            Log.d("CardPresentTransactionProcess", "Disconnect is ongoing");
            return;
        }

        // With keep-alive set, the reader stays connected unless it reports
        // CONNECTED_BUT_UNAVAILABLE. In that case it is disconnected even though keep-alive is
        // set.
        if (this.accessoryParameters.isKeepAlive() && accessory.getConnectionState() != AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            Log.i("CardPresentTransactionProcess", "accessory params indicate keep alive");
            finish();
        } else {

            // The disconnect waits 2000 ms by default and 0 ms for an accessory that has the
            // ANDROID_EMBEDDED feature. The cast requires the accessory to be a PaymentAccessory.
            long delay = 2000L;
            if (((PaymentAccessory) accessory).getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.ANDROID_EMBEDDED)) {
                delay = 0L;
            }

            disconnecting = true;
            // Task.delay completes after the delay, and the continuation then disconnects. finish
            // runs when the disconnect completes, whether or not it reported an error.
            Task.delay(delay).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                        @Override
                        public void onStatusChanged(AccessoryProcess accessoryProcess, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {

                        }

                        @Override
                        public void onCompleted(AccessoryProcess process, Accessory acc, AccessoryProcessDetails details) {
                            if (details.getError() != null) {
                                Log.i("CardPresentTransactionProcess", "accessory disconnect failure: " + details.getError());
                            } else {
                                Log.i("CardPresentTransactionProcess", "accessory disconnect success");
                            }

                            finish();
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Checks for an abort, links the accessory to the transaction and starts the online or offline
     * update. The result goes to accessoryUpdateListener, and its handle is kept for requestAbort.
     */
    private void updateAccessory() {
        if (abortRequested) {
            abortProcess(true, createAbortCallback());
            return;
        }
        ((DefaultTransaction) this.transaction).setAccessory((AbstractPaymentAccessory)accessory);

        if (transactionMode == TransactionMode.ONLINE) {
            updateProcess = accessoryModule.updateAccessory(accessory, accessoryUpdateListener);
        } else {
            updateProcess = accessoryModule.updateAccessoryOffline(accessory, accessoryUpdateListener);
        }

    }

    /**
     * Built as a field initializer, so it already exists before the constructor body runs.
     * updateAccessory reuses it for both modes.
     */
    private final AccessoryUpdateListener accessoryUpdateListener = new AccessoryUpdateListener() {
        @Override
        public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
            switch (details.getStateDetails()) {
                // While the update runs, the process shows CONNECTING_TO_ACCESSORY_UPDATING.
                case UPDATING_ACCESSORY:
                    detailsHolder.postDetailsWithInformation(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING, TransactionTypeResolver.resolve(transactionParameters));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
            if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                Log.d("CardPresentTransactionProcess", "accessory update cancelled");
                // A cancelled update aborts the registered transaction. Because awaitingStart is
                // still true, the provider's abort success or failure callback then disconnects
                // and finishes.
                abortTransaction(null);
            } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                Log.d("CardPresentTransactionProcess", "accessory update failed");
                MposError error = details.getError();
                detailsHolder.postError(error, false, TransactionTypeResolver.resolve(transactionParameters));

                // A failed update aborts as ACCESSORY_ERROR, or as ACCESSORY_NOT_WHITELISTED when
                // the error has that type.
                AbortReason abortReason = AbortReason.ACCESSORY_ERROR;

                if (details.getError().getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED) {
                    abortReason = AbortReason.ACCESSORY_NOT_WHITELISTED;
                }

                abortTransaction(abortReason);
            } else {
                Log.d("CardPresentTransactionProcess", "accessory update success");
                // Only a successful update leads to startTransaction, which checks for an abort
                // once more.
                startTransaction();
            }
        }
    };

    /**
     * Common end point for every path. It posts a closing message when no error was posted, closes
     * the profiler measurement, notifies completion and then releases resources.
     */
    protected void finish() {
        if (!detailsHolder.hasError()) {
            // The default is two null entries. Only a partial approval replaces it with a single
            // formatted amount.
            String[] transactionInformation = new String[2];
            // This only applies to a partial approval with both a transaction and an accessory.
            // The transaction's amount is formatted with its currency in the accessory's locale,
            // and that text becomes the only prompt argument.
            if ((transaction != null) && (accessory != null) && (transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.APPROVED_PARTIALLY)) {
                //now we know what the actually approved amount is
                CurrencyWrapper currencyWrapper = new CurrencyWrapper(transaction.getCurrency(), accessory.getLocale());
                transactionInformation = new String[]{currencyWrapper.formatAmountAndCurrency(transaction.getAmount())};
            }

            //provide Localized message
            String[] approvedMessage = new TransactionPromptResolver().getLocalizedMessages(detailsHolder.getDetails().getStateDetails(), (DefaultTransaction) transaction, transactionInformation);
            detailsHolder.postInformation(approvedMessage);
        }

        if (transaction != null) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed without transaction");
        }

        // Persists the measurement started in start() under the same trigger source.
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // Completion is reported before cleanup clears the accessory and unsubscribes.
        detailsHolder.notifyCompleted();
        cleanup();
    }

    /**
     * Clears the accessory, unsubscribes from the provider and marks the tracker as idle, so
     * another card process can run.
     */
    private void cleanup() {
        //make the accessory available for another process
        accessory = null;

        this.removeListeners();
        //mark process as completed
        processTracker.setCardProcessOngoing(false);

        // abortListener may still be null here if no session abort took place.
        provider.removeTransactionVoidingListener(abortListener);
    }

    /**
     * Answers a signature request. requestAbort calls this with a null signature and false to end
     * a pending signature step.
     */
    @Override
    public void continueWithCustomerSignature(byte[] sig, boolean onScreen) {
        TransactionActionResponse response = this.provider.getTransactionActionResponseFactory().createResponseForSignatureAction(sig, onScreen);
        this.provider.continueTransaction(this.transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        // Signature on the paper receipt is also answered under the CUSTOMER_SIGNATURE action,
        // only with a different response.
        TransactionActionResponse response = this.provider.getTransactionActionResponseFactory().createResponseForSignatureOnReceiptAction();
        this.provider.continueTransaction(this.transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        // requestAbort passes false here to end a pending identity check.
        TransactionActionResponse response = this.provider.getTransactionActionResponseFactory().createResponseForIdentificationAction(verified);
        this.provider.continueTransaction(this.transaction, TransactionAction.CUSTOMER_IDENTIFICATION, response);
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation selectedApplication) {
        // Answers an application selection request. The selected application usually comes from
        // the list given to onApplicationSelectionRequired.
        TransactionActionResponse response = this.provider.getTransactionActionResponseFactory().createResponseForApplicationSelection(selectedApplication);
        this.provider.continueTransaction(this.transaction, TransactionAction.APPLICATION_SELECTION, response);
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        // Both credit and debit answers use the CREDIT_DEBIT_SELECTION action and differ only in
        // the response.
        TransactionActionResponse response = this.provider.getTransactionActionResponseFactory().createResponseForCreditDebitSelectionWithCredit();
        this.provider.continueTransaction(this.transaction, TransactionAction.CREDIT_DEBIT_SELECTION, response);
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        TransactionActionResponse response = this.provider.getTransactionActionResponseFactory().createResponseForCreditDebitSelectionWithDebit();
        this.provider.continueTransaction(this.transaction, TransactionAction.CREDIT_DEBIT_SELECTION, response);
    }

    @Override
    public void continueDccSelectionWithOriginalAmount() {
        // Both DCC answers use the DCC_SELECTION action. Here the customer keeps the original
        // amount.
        TransactionActionResponse response = this.provider.getTransactionActionResponseFactory().createResponseForDccSelectionOriginal();
        this.provider.continueTransaction(this.transaction, TransactionAction.DCC_SELECTION, response);
    }

    @Override
    public void continueDccSelectionWithConvertedAmount() {
        // Answers the DCC selection with the converted amount.
        TransactionActionResponse response = this.provider.getTransactionActionResponseFactory().createResponseForDccSelectionConverted();
        this.provider.continueTransaction(this.transaction, TransactionAction.DCC_SELECTION, response);
    }

    @Override
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    public Accessory getAccessory() {
        // Returns null before the connect succeeds and again after cleanup.
        return this.accessory;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        // Returns the notifier's current details, which requestAbort also reads to choose how to
        // abort.
        return this.detailsHolder.getDetails();
    }

    @Override
    public boolean canBeAborted() {
        //only if there's no abort requested yet and the current state allows it
        return !abortRequested && abortable;
    }

    /**
     * Returns false if an abort was already requested or the current transaction state does not
     * allow one. Otherwise it sets the flag, tries to cancel what is running now, and returns true
     * even when nothing could be cancelled yet.
     */
    @Override
    public boolean requestAbort() {
        Log.i("CardPresentTransactionProcess", "transaction=" + transaction + " accessory=" + accessory + " details=" + detailsHolder.getDetails());
        if (abortRequested || !abortable) {
            return false;
        } else {
            abortRequested = true;

            Log.d("CardPresentTransactionProcess", "abort requested and will be processed");
            // While connecting, a running connect is cancelled first. If it cannot be, an
            // abortable update is cancelled, but only while the details say the update check is in
            // progress.
            if (detailsHolder.getDetails().getState() == TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY) {
                //cancel the current process
                TransactionProcessDetailsStateDetails stateDetails = detailsHolder.getDetails().getStateDetails();

                if (connectProcess != null && connectProcess.canBeAborted()) {
                    Log.d("CardPresentTransactionProcess", "cancelling connect to accessory");
                    //cancel connect process
                    connectProcess.requestAbort();
                } else if (stateDetails == TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE) {
                    if (updateProcess != null && updateProcess.canBeAborted()) {
                        Log.d("CardPresentTransactionProcess", "cancelling accessory update");
                        updateProcess.requestAbort();
                    }
                }
            } else if (detailsHolder.getDetails().getState() == TransactionProcessDetailsState.PREPARING && stepRunner != null) {
                Log.d("CardPresentTransactionProcess", "aborting process steps");
                stepRunner.abort();
            } else if (transaction != null && Helper.isInEnum(detailsHolder.getDetails().getStateDetails(), new TransactionProcessDetailsStateDetails[]{
                    TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION,
                    TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_ADDRESS_INPUT,
                    TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_DATA_INPUT,
                    TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_VERIFICATION_RESULTS_CONFIRMATION})) {
                Log.d("CardPresentTransactionProcess", "aborting transaction");
                abortTransaction(null);
            } else if (transaction != null && detailsHolder.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
                // A pending action is ended according to the transaction state: a signature gets
                // an empty answer, an identity check gets a negative answer, and a selection
                // aborts the transaction.
                switch (transaction.getState()) {
                    case AWAITING_SIGNATURE:
                        Log.d("CardPresentTransactionProcess", "aborting transaction during signature");
                        continueWithCustomerSignature(null, false);
                        break;
                    case AWAITING_IDENTIFICATION:
                        Log.d("CardPresentTransactionProcess", "aborting transaction during customer identification");
                        continueWithCustomerIdentityVerified(false);
                        break;
                    case AWAITING_CREDIT_DEBIT_SELECTION:
                    case AWAITING_APPLICATION_SELECTION:
                    case AWAITING_DCC_SELECTION:
                        Log.d("CardPresentTransactionProcess", "aborting transaction during application/creditDebit/DCC selection");
                        abortTransaction(null);
                        break;
                }

            } else {
                // In any other state, the flag is picked up at the next checkpoint in the start-up
                // flow.
                Log.d("CardPresentTransactionProcess", "nothing to abort at the moment, will quit gracefully");
                //there is not much to do at the moment - the process will abort asap by itself
            }
            return true;
        }
    }

    /**
     * The listener is cleared on the field and on the notifier, so neither the state updates nor
     * the direct callbacks reach the old listener.
     */
    @Override
    public void removeTransactionProcessListener() {
        this.processListener = null;
        if (this.detailsHolder != null) {
            this.detailsHolder.setListener((TransactionProcessListener)null);
        }
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener processListener) {
        // Replaces the listener in both places that read it, this field and the notifier.
        this.processListener = processListener;
        if (this.detailsHolder != null) {
            this.detailsHolder.setListener(processListener);
        }
    }

    /**
     * Battery, card and key events arrive because this is an accessory component listener, but
     * this process ignores them.
     */
    @Override
    public void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevel) {

    }

    @Override
    public void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent cardEvent) {

    }

    @Override
    public void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent keyEvent) {

    }

    /**
     * Results for other session identifiers are ignored, since every registered lookup listener is
     * called. A match follows the same path as a given transaction.
     */
    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction) {
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i("CardPresentTransactionProcess", "tx lookup success");
            //lookup was successful
            this.transaction = transaction;
            this.detailsHolder.setTransaction(transaction);

            prepareTransactionSupport();

            // updateAccessory checks the abort flag first, so an abort requested during the lookup
            // still takes effect.
            updateAccessory();
        }
    }

    /**
     * Only failures for this session are handled. They post the error and disconnect the connected
     * accessory.
     */
    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error) {
        if (this.sessionIdentifier != null && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i("CardPresentTransactionProcess", "tx lookup failure=" + error);

            detailsHolder.postError(error, false, TransactionTypeResolver.resolve(transactionParameters));

            disconnectAndFinish();
        }
    }

    /**
     * Checks the abort flag before storing the transaction, so an abort requested during
     * registration disconnects without updating the accessory.
     */
    @Override
    public void onTransactionRegisterSuccess(Transaction transaction) {

        if (abortRequested) {
            abortProcess(true, createAbortCallback());
            return;
        }

        Log.i("CardPresentTransactionProcess", "tx registration success");
        //registration was successful

        this.transaction = transaction;
        this.detailsHolder.setTransaction(transaction);
        // Only listeners that implement TransactionProcessWithRegistrationListener are told about
        // the new transaction, on the event thread, before the accessory update starts.
        if (this.processListener instanceof TransactionProcessWithRegistrationListener) {
            this.fireOnEventThread(new Runnable() {
                @Override
                public void run() {
                    ((TransactionProcessWithRegistrationListener) processListener).onRegistered(CardPresentTransactionProcess.this, CardPresentTransactionProcess.this.transaction);
                }
            });
        }

        prepareTransactionSupport();

        updateAccessory();
    }

    /**
     * Logs the error, posts it and disconnects, because the accessory is already connected at this
     * point.
     */
    @Override
    public void onTransactionRegisterFailure(MposError error) {
        Log.i("CardPresentTransactionProcess", error.getDeveloperInfo());
        Log.i("CardPresentTransactionProcess", "tx registration failure=" + error);

        this.detailsHolder.postError(error, false, TransactionTypeResolver.resolve(this.transactionParameters));

        disconnectAndFinish();
    }

    /**
     * Accessory state changes are ignored. Only transaction states drive this process.
     */
    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState state) {

    }

    /**
     * Maps each transaction state to a process state and details. Unlisted states keep
     * PROCESSING/PROCESSING, for example AWAITING_PIN gives PROCESSING with
     * PROCESSING_WAITING_FOR_PIN. IDLE posts nothing.
     */
    @Override
    public void onTransactionStateChange(Transaction transaction, TransactionState state, boolean needsUserInteraction) {
        if (state == null) {
            return;
        }
        TransactionProcessDetailsState processState = TransactionProcessDetailsState.PROCESSING;
        TransactionProcessDetailsStateDetails stateDetails = TransactionProcessDetailsStateDetails.PROCESSING;


        Log.d("CardPresentTransactionProcess", "--> Transaction State: " + state + " status:" + transaction.getStatus() + " status code:" + transaction.getStatusDetails().getCode().name());

        // Runs before the mapping, so canBeAborted already reflects the new state even for IDLE,
        // which returns without posting anything.
        updateAbortableState(state);
        switch (state) {
            case UNKNOWN:
                processState = TransactionProcessDetailsState.FAILED;
                stateDetails = TransactionProcessDetailsStateDetails.FAILED;
                break;
            case IDLE:
                return;
            case AWAITING_CARD:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
                break;
            case AWAITING_CARD_IDENTIFICATION:
                break;
            case AWAITING_CARD_REMOVAL:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_REMOVAL;
                break;
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_APPLICATION_SELECTION:
            case AWAITING_DCC_SELECTION:
                // Every action state is posted as PROCESSING_ACTION_REQUIRED. requestAbort then
                // looks at the transaction state to pick the right way to end it.
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED;
                break;
            case AWAITING_AMOUNT_CONFIRMATION:
                break;
            case AWAITING_PIN:
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
                break;
            case AWAITING_EXECUTION:
                break;
            case AWAITING_COMPLETION:
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED;
                break;
            case ENDED:
                // ENDED is refined by status. A status not checked here keeps
                // PROCESSING/PROCESSING.
                if (TransactionStatus.APPROVED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.APPROVED;

                    if (transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.APPROVED_PARTIALLY) {
                        stateDetails = TransactionProcessDetailsStateDetails.APPROVED_PARTIALLY;
                    } else {
                        stateDetails = TransactionProcessDetailsStateDetails.APPROVED;
                    }
                } else if (TransactionStatus.ACCEPTED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.ACCEPTED;
                    stateDetails = TransactionProcessDetailsStateDetails.ACCEPTED;
                } else if (TransactionStatus.DECLINED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.DECLINED;
                    stateDetails = TransactionProcessDetailsStateDetails.DECLINED;
                } else if (TransactionStatus.ABORTED.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.ABORTED;
                    stateDetails = TransactionProcessDetailsStateDetails.ABORTED;
                } else if (TransactionStatus.ERROR.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.FAILED;
                    stateDetails = TransactionProcessDetailsStateDetails.FAILED;
                } else if (TransactionStatus.INCONCLUSIVE.equals(transaction.getStatus())) {
                    processState = TransactionProcessDetailsState.INCONCLUSIVE;
                    stateDetails = TransactionProcessDetailsStateDetails.INCONCLUSIVE;
                }
                break;
            case AWAITING_CARD_DATA_INPUT:
                processState = TransactionProcessDetailsState.WAITING_FOR_CARD_DATA_INPUT;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_DATA_INPUT;
                break;
            case AWAITING_ADDRESS_INPUT:
                processState = TransactionProcessDetailsState.WAITING_FOR_ADDRESS_INPUT;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_ADDRESS_INPUT;
                break;
            case AWAITING_VERIFICATION_RESULTS_CONFIRMATION:
                processState = TransactionProcessDetailsState.WAITING_FOR_VERIFICATION_DATA_CONFIRMATION;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_VERIFICATION_RESULTS_CONFIRMATION;
                break;
        }

        this.detailsHolder.postState(processState, stateDetails);
    }

    /**
     * Sets whether an abort is allowed in each state. AWAITING_ADDRESS_INPUT and
     * AWAITING_VERIFICATION_RESULTS_CONFIRMATION are not listed, so they keep the previous value.
     */
    private void updateAbortableState(TransactionState state) {
        switch (state) {
            case UNKNOWN:
                abortable = false;
                break;
            case IDLE:
                abortable = true;
                break;
            case AWAITING_CARD:
                abortable = true;
                break;
            case AWAITING_CARD_IDENTIFICATION:
                abortable = false;
                break;
            case AWAITING_CARD_REMOVAL:
                abortable = false;
                break;
            case AWAITING_SIGNATURE:
                abortable = true;
                break;
            case AWAITING_IDENTIFICATION:
                abortable = true;
                break;
            case AWAITING_CREDIT_DEBIT_SELECTION:
                abortable = true;
                break;
            case AWAITING_APPLICATION_SELECTION:
                abortable = true;
                break;
            case AWAITING_DCC_SELECTION:
                abortable = true;
                break;
            case AWAITING_AMOUNT_CONFIRMATION:
                abortable = false;
                break;
            case AWAITING_PIN:
                abortable = false;
                break;
            case AWAITING_EXECUTION:
                abortable = false;
                break;
            case AWAITING_COMPLETION:
                abortable = false;
                break;
            case ENDED:
                abortable = false;
                break;
            case AWAITING_CARD_DATA_INPUT:
                abortable = true;
                break;
        }
    }

    /**
     * Forwards reader display text as details. It starts from the current details, and the update
     * type can change the details or the text.
     */
    @Override
    public void onDisplayUpdate(String[] lines, DisplayUpdateType updateType, DisplayUpdateSupport displayUpdateSupport) {
        Log.t("CardPresentTransactionProcess", "onDisplayUpdate: text=" + Arrays.toString(lines) + " type=" + updateType + " support:" + displayUpdateSupport);
        String[] localizedText = lines;
        TransactionProcessDetailsStateDetails newState = this.detailsHolder.getDetails().getStateDetails();

        switch (updateType) {
            case PIN:
                newState = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
                // For PIN updates, the shown text is rebuilt from the PIN information at width 40
                // in the provider's locale.
                localizedText = DefaultPinInformation.constructPINEntryText(new DefaultDisplayUpdateSupportFactory().createPINDisplayUpdateSupport(displayUpdateSupport).getPinInformation(), 40, AbstractProvider.sLocale);
                break;
            case LIGHTS:
                // Light updates carry no text, so null is passed on to trimAll.
                localizedText = null;
                break;
        }

        // Once the transaction has ended, display updates are dropped so they do not overwrite the
        // final state.
        if (transaction != null && transaction.getState() == TransactionState.ENDED) {
            return;
        }

        // PROCESSING_ACTION_REQUIRED is not repeated for display text. The text is posted under
        // PROCESSING instead.
        if (newState == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
            newState = TransactionProcessDetailsStateDetails.PROCESSING; //ignore
        }

        // The text is trimmed and posted along with the transaction information from the display
        // support.
        this.detailsHolder.postDetailsWithTransactionInformation(newState, LocalizationUtils.trimAll(localizedText), displayUpdateSupport.getTransactionInformation());
    }

    /**
     * This and the declined, aborted and failure callbacks below end the process by disconnecting
     * and finishing.
     */
    @Override
    public void onTransactionApproved(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction approved");

        disconnectAndFinish();
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction declined");

        disconnectAndFinish();
    }

    @Override
    public void onTransactionAborted(Transaction transaction) {
        Log.d("CardPresentTransactionProcess", "transaction aborted");
        disconnectAndFinish();
    }

    @Override
    public void onTransactionFailure(Transaction transaction, MposError error) {
        Log.e("CardPresentTransactionProcess", "transaction failure", error.getException());

        // An INCONCLUSIVE transaction posts its error with the flag set to true. Every other
        // status posts it with false.
        if (transaction.getStatus() == TransactionStatus.INCONCLUSIVE) {
            this.detailsHolder.postError(error, true, TransactionTypeResolver.resolve(this.transactionParameters));
        } else {
            this.detailsHolder.postError(error, false, TransactionTypeResolver.resolve(this.transactionParameters));
        }

        disconnectAndFinish();
    }

    /**
     * Posts ACTION_REQUIRED and then asks the listener for the specific answer on the event
     * thread. The answer comes back through a continueWith method.
     */
    @Override
    public void onTransactionActionRequired(final Transaction transaction, final TransactionAction action, final TransactionActionSupport actionSupport) {
        Log.i("CardPresentTransactionProcess", "tx action required");

        //in this case, there are two details: state=PROCESSING details=PROCESSING_ACTION_REQUIRED
        this.detailsHolder.postStateWithType(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED, TransactionTypeResolver.resolve(this.transactionParameters));

        this.fireOnEventThread(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case CUSTOMER_SIGNATURE:
                        CardPresentTransactionProcess.this.processListener.onCustomerSignatureRequired(CardPresentTransactionProcess.this, transaction);
                        break;
                    case CUSTOMER_IDENTIFICATION:
                        CardPresentTransactionProcess.this.processListener.onCustomerVerificationRequired(CardPresentTransactionProcess.this, transaction);
                        break;
                    case APPLICATION_SELECTION:
                        ApplicationSelectionTransactionActionSupport applicationSupport = new DefaultTransactionActionSupportFactory().createApplications(action, actionSupport);
                        CardPresentTransactionProcess.this.processListener.onApplicationSelectionRequired(CardPresentTransactionProcess.this, transaction, applicationSupport.getApplications());
                        break;
                    case CREDIT_DEBIT_SELECTION:
                        // The credit/debit request only reaches listeners of type
                        // BaseTransactionProcessListener. Other listeners get no callback.
                        if (CardPresentTransactionProcess.this.processListener instanceof BaseTransactionProcessListener) {
                            ((BaseTransactionProcessListener)CardPresentTransactionProcess.this.processListener).onCreditDebitSelectionRequired(CardPresentTransactionProcess.this, transaction);
                        }
                        break;
                    case DCC_SELECTION:
                        // The raw action support is converted by the factory before the DCC
                        // information is handed to the listener.
                        DccSelectionTransactionActionSupport dccSupport = new DefaultTransactionActionSupportFactory().createDcc(action, actionSupport);
                        CardPresentTransactionProcess.this.processListener.onDccSelectionRequired(CardPresentTransactionProcess.this, transaction, dccSupport.getDccInformation());
                        break;
                    default:
                        Log.w("CardPresentTransactionProcess", "Action ignored: " + action);
                        break;
                }
            }
        });

    }

    /**
     * Only handles this process's own transaction. It finishes here only before startTransaction;
     * after that, finishing is left to callbacks such as onTransactionAborted.
     */
    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
        if (this.transaction != null && this.transaction.equals(transaction)) {
            Log.i("CardPresentTransactionProcess", "tx abort success");
            this.transaction = transaction;

            if (awaitingStart) {
                disconnectAndFinish();
            }
        }
    }

    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        if (this.transaction != null && this.transaction.equals(transaction)) {
            Log.i("CardPresentTransactionProcess", "tx abort failure");
            // The same rule applies as for success: only an abort before the start finishes the
            // process from here.
            if (awaitingStart) {
                disconnectAndFinish();
            }
        }
    }

    /**
     * Changes the transaction only when the helper says the parameters call for it. It runs on all
     * three paths, before the accessory update.
     */
    private void prepareTransactionSupport() {
        if (TransactionSupportHelper.isApplicable(transactionParameters)) {
            TransactionSupportHelper.apply(transaction);
        }
    }

}
