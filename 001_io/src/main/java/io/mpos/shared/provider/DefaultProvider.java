/*
 * Drives accessory connection, update checks and provisioning, and the whole transaction
 * lifecycle, for both the online and offline modes. Most requests run in a Bolts background task,
 * and their outcomes are reported through the inherited internal event queue. Online and offline
 * entry points share one private implementation each and differ only in which processor and
 * configuration they pass in; offline entry points first run an offline-configuration check. A
 * ResourceHandler records which accessories are connected, running a workflow or bound to a
 * transaction, and most operations refuse an accessory it reports busy. A card transaction goes
 * from startTransaction through an update check into the card workflow, and its outcomes are
 * reported through returnTransactionSuccess or returnTransactionFailure, which detach it and
 * restore the idle screen.
 */
package io.mpos.shared.provider;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessory.workflow.AbortableWorkflow;
import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.accessory.workflow.WorkflowFactory;
import io.mpos.accessory.update.AccessoryAuthenticationWorkflow;
import io.mpos.accessory.update.AccessoryInformationWorkflow;
import io.mpos.accessory.update.AccessoryUpdateCheckWorkflow;
import io.mpos.accessory.update.AccessoryUpdateWorkflow;
import io.mpos.transactions.helper.AbortReasonHandler;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.logging.RemoteLoggingManager;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.internal.processing.TransactionFilterOperations;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.FilteredTransactionsCallback;
import io.mpos.internal.processing.callback.PaymentWhitelistCallback;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.internal.processing.callback.StringResultCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.internal.processing.callback.TransactionCallback;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.internal.processing.callback.TransactionStringCallback;
import io.mpos.internal.receipt.ReceiptAssetsLoader;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.internal.status.offline.OfflineConfigurationDetails;
import io.mpos.internal.workflow.sync.OfflineConfigurationCheck;
import io.mpos.internal.workflow.sync.OfflineConfigurationFetchWorkflow;
import io.mpos.internal.workflow.sync.SubmitMetricsWorkflow;
import io.mpos.internal.workflow.sync.SubmitTransactionsWorkflow;
import io.mpos.internal.workflow.transaction.AccountTransactionWorkflow;
import io.mpos.internal.workflow.transaction.TransactionWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryBatteryStateChangedBusEvent;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.HardResetter;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.OfflineConfiguration;
import io.mpos.shared.provider.configuration.OnlineConfiguration;
import io.mpos.shared.provider.listener.SubmitMetricsBatchListener;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.shared.provider.listener.SynchronizeConfigurationListener;
import io.mpos.shared.receipt.ReceiptLocalization;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionTemplateFactory;
import io.mpos.shared.transactions.actionresponse.DefaultTransactionActionResponseDataFactory;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.shared.transactions.helper.TransactionParametersHelper;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.offline.OfflineModuleStatus;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.TransactionTemplateFactory;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class DefaultProvider extends AbstractProvider {

    /**
     * Log tag passed to each logging call in this class.
     */
    private final String TAG = "DefaultProvider";
    /**
     * Options the provider runs with. setProviderOptions replaces them, and getProviderOptions,
     * the remote logging manager and the accessory update workflow read them.
     */
    private ProviderOptions mProviderOptions;
    /**
     * Tracks connected accessories, workflows attached to accessories, transactions bound to
     * accessories and the metrics-submission flag; most entry points consult it to reject a busy
     * accessory. hardReset swaps in a fresh instance, so a reference obtained from
     * getResourceHandler goes stale after a reset.
     */
    private ResourceHandler mResourceHandler;
    /**
     * These factories are created once in the constructor and handed out by the getters;
     * setProviderOptions leaves them untouched.
     */
    private PaymentDetailsFactory mPaymentDetailsFactory;
    private TransactionActionResponseFactory mTransactionActionResponseDataFactory;
    private TransactionActionSupportFactory mTransactionActionSupportFactory;

    /**
     * Remote logger for the most recently registered or looked-up transaction. setupRemoteLogging
     * replaces it and cleanupLogger drops it, so at most one is held at a time.
     */
    private RemoteLoggingManager mRemoteLoggingManager;

    private WorkflowFactory mWorkflowFactory;

    /**
     * Process-wide profiler singleton; the constructor registers this provider with it. Each
     * operation opens a measurement in one category and closes it on success, on failure or in the
     * task continuation.
     */
    private Profiler mProfiler = Profiler.getInstance();

    /**
     * Static, so all provider instances share it; setProviderLocalConfiguration is the only
     * writer, and it writes only in a debug build.
     */
    private static ProviderLocalConfiguration providerLocalConfiguration = new ProviderLocalConfiguration();
    /**
     * Static and rewritten by each constructor from the platform toolkit, so the most recently
     * created provider decides whether setProviderLocalConfiguration has any effect.
     */
    private static boolean debugBuild = false;

    /**
     * Accessories whose connect attempt is in flight. The set is synchronized because background
     * tasks and connect/cancel callbacks add and remove entries from different threads; hardReset
     * uses it to cancel connects that haven't finished.
     */
    protected Set<Accessory> mConnectingToAccessories = Collections.synchronizedSet(new HashSet<Accessory>());

    /**
     * Builds the collaborators in dependency order. The two configuration objects and the receipt
     * factory exist before the processors that receive them, and the storage manager exists before
     * the offline processors that store through it. The whitelist cache and service configuration
     * handed to the online processors are fields inherited from the superclass.
     */
    public DefaultProvider(PlatformToolkit platformToolkit, ProviderOptions providerOptions) {
        super(platformToolkit);
        Log.i(TAG, "Created Provider using: " + providerOptions.getProviderMode());

        // A later constructor overwrites this static flag for all instances.
        debugBuild = platformToolkit.isDebugBuild();

        mProviderOptions = providerOptions;
        // Supported actions and mode are copied into inherited fields; setProviderOptions copies
        // them again when the options change.
        mSupportedActions = providerOptions.getSupportedActions();
        mProviderMode = providerOptions.getProviderMode();

        mPaymentDetailsFactory = new DefaultPaymentDetailsFactory();
        mTransactionActionResponseDataFactory = new DefaultTransactionActionResponseDataFactory();
        mTransactionActionSupportFactory = new DefaultTransactionActionSupportFactory();
        mResourceHandler = new ResourceHandler();
        mOnlineConfiguration = new OnlineConfiguration();
        mOfflineConfiguration = new OfflineConfiguration();

        // Receipt texts are loaded once, for the locale current at construction;
        // setProviderOptions neither reloads them nor rebuilds the receipt factory.
        ReceiptAssetsLoader assetsProvider = new ReceiptAssetsLoader(AssetsHandler.getInstance());
        final ReceiptLocalization receiptLocalization = assetsProvider.loadReceiptLocalization(sLocale);

        // The receipt factory holds the same offline configuration object that setProviderOptions
        // and hardReset later invalidate in place.
        mReceiptFactory = new ReceiptFactory(sLocale, receiptLocalization, mOfflineConfiguration);

        // Created before the offline processors, which take it as an argument.
        mStorageManager = ProviderHelper.createStorageManager(providerOptions, mPlatformToolkit.getDeviceInformation(), this);
        mWorkflowFactory = new WorkflowFactory();

        // Online processors share mOnlineConfiguration and the whitelist cache. Offline processors
        // get mOfflineConfiguration, and the offline transaction and query processors also get the
        // storage manager and receipt factory. getTransactionProcessor and getAccessoryProcessor
        // later choose between each online/offline pair by transaction mode.
        mAccessoryProcessor = ProviderHelper.createAccessoryProcessor(mOnlineConfiguration, mWhitelistCache, mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineAccessoryProcessor = ProviderHelper.createOfflineAccessoryProcessor(mOfflineConfiguration, this, providerOptions);
        mTransactionProcessor = ProviderHelper.createTransactionProcessor(mOnlineConfiguration, mWhitelistCache, mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineTransactionProcessor = ProviderHelper.createOfflineTransactionProcessor(mOfflineConfiguration, this, mStorageManager, mReceiptFactory, providerOptions);
        mTransactionQueryProcessor = ProviderHelper.createTransactionQueryProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineTransactionQueryProcessor = ProviderHelper.createOfflineTransactionQueryProcessor(this, mStorageManager, mReceiptFactory, providerOptions);

        // Ties later measurements to this provider and sets the provider as the trigger source
        // used by resetFromTriggerSource and persistFromTriggerSource.
        mProfiler.setProvider(this);
        mProfiler.setTriggerSource(Profiler.TriggerSource.PROVIDER);
    }

    @Override
    public PaymentDetailsFactory getPaymentDetailsFactory() {
        return mPaymentDetailsFactory;
    }

    @Override
    public TransactionActionResponseFactory getTransactionActionResponseFactory() {
        return mTransactionActionResponseDataFactory;
    }

    @Override
    public TransactionActionSupportFactory getTransactionActionSupportFactory() {
        return mTransactionActionSupportFactory;
    }

    /**
     * Changes the provider options at runtime, invalidating the cached configurations and the whitelist cache
     * and recreating the processors.
     */
    @Override
    public void setProviderOptions(ProviderOptions providerOptions) {
        Log.i(TAG, "Changing provider options");

        //set basic options
        mProviderOptions = providerOptions;
        mSupportedActions = providerOptions.getSupportedActions();
        mProviderMode = providerOptions.getProviderMode();

        // The storage manager is replaced before the processors are rebuilt, so the offline
        // processors pick up the new one.
        mStorageManager = ProviderHelper.createStorageManager(providerOptions, mPlatformToolkit.getDeviceInformation(), this);

        //invalidate configuration and cache
        mOnlineConfiguration.invalidate();
        // The configuration objects are invalidated in place rather than replaced, so the receipt
        // factory and the rebuilt processors keep sharing the same instances.
        mOfflineConfiguration.invalidate();
        mWhitelistCache.invalidate();

        //recreate transaction operations
        mAccessoryProcessor = ProviderHelper.createAccessoryProcessor(mOnlineConfiguration, mWhitelistCache, mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineAccessoryProcessor = ProviderHelper.createOfflineAccessoryProcessor(mOfflineConfiguration, this, providerOptions);
        mTransactionProcessor = ProviderHelper.createTransactionProcessor(mOnlineConfiguration, mWhitelistCache, mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineTransactionProcessor = ProviderHelper.createOfflineTransactionProcessor(mOfflineConfiguration, this, mStorageManager, mReceiptFactory, providerOptions);
        mTransactionQueryProcessor = ProviderHelper.createTransactionQueryProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, providerOptions);
        mOfflineTransactionQueryProcessor = ProviderHelper.createOfflineTransactionQueryProcessor(this, mStorageManager, mReceiptFactory, providerOptions);

        // Drops the current remote logger; the next registration or session lookup creates one
        // with the new options.
        cleanupLogger();
    }

    @Override
    public Accessory connectToAccessory(AccessoryParameters accessoryParameters) {
        Log.t(TAG, "connectToAccessory(...) with accessoryParameters=" + accessoryParameters);

        Log.t(TAG, "Create communication module...");

        Log.t(TAG, "Create accessory...");
        // The cast requires the toolkit to produce an AbstractAccessory, because setProvider,
        // connect and disconnect are called on that type.
        final AbstractAccessory accessory = (AbstractAccessory) mPlatformToolkit.createAccessory(accessoryParameters);
        accessory.setProvider(this);

        // Clears earlier profiler data for this trigger source, so the connect measurement starts
        // a fresh record; the success or failure callback closes it.
        mProfiler.resetFromTriggerSource(Profiler.TriggerSource.PROVIDER);
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_CONNECT,
                "connecting to accessory '" + accessoryParameters.getAccessoryFamily().name() + "'");

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Log.t(TAG, "Connect to accessory...");
                // Marked as connecting before connect is called, so hardReset and
                // cancelConnectToAccessory see it while the attempt is pending.
                mConnectingToAccessories.add(accessory);

                accessory.connect(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object o) {
                        mProfiler.endMeasurement(Profiler.Category.ACCESSORY_CONNECT, "connection established to accessory");
                        mProfiler.setAccessory(accessory);

                        // On success the accessory leaves the connecting set. It is then
                        // registered with both the resource handler and the inherited accessory
                        // list before listeners are notified.
                        mConnectingToAccessories.remove(accessory);
                        mResourceHandler.addConnectedAccessory(accessory);
                        addAccessory(accessory);
                        mInternalEventQueue.onAccessoryConnectSuccess(accessory);
                    }

                    @Override
                    public void onFailure(MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_CONNECT, mposError.toString());

                        //failure reported by the accessory itself: remove the accessory from the relevant lists
                        //and return the failure callback
                        mConnectingToAccessories.remove(accessory);
                        mResourceHandler.removeConnectedAccessory(accessory);
                        removeAccessory(accessory);
                        // Only the failure path persists the profiler record here; a successful
                        // connect leaves it open for the operations that follow.
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                        mInternalEventQueue.onAccessoryConnectFailure(mposError);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // The continuation sees only exceptions thrown while call() runs, for example if
                // connect throws synchronously; results delivered to the listener are handled
                // there. The accessory leaves the connecting set, and the error is wrapped in a
                // DefaultMposError.
                if (task.isCancelled() || task.isFaulted()) {
                    mConnectingToAccessories.remove(accessory);
                    mInternalEventQueue.onAccessoryConnectFailure(new DefaultMposError(task.getError()));
                }
                return null;
            }
        });

        return accessory;
    }

    @Override
    public void disconnectFromAccessory(final Accessory accessory) {
        // A null accessory is only logged and no event is posted, so a listener waiting for a
        // disconnect result receives none.
        if (accessory == null) {
            Log.w(TAG, "Can't disconnect from given accessory, it's null!");
            return;
        }

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The busy check runs inside the background task, so an accessory running a
                // workflow or bound to a transaction produces an ACCESSORY_BUSY failure event
                // rather than an exception.
                if (mResourceHandler.isAccessoryInWorkflow(accessory) || mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
                    mInternalEventQueue.onAccessoryDisconnectFailure(accessory,
                            new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Provider#cancelConnectToAccessory accessory is busy."));
                    return null;
                }
                ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object o) {
                        // Only a successful disconnect unregisters the accessory; after a failure
                        // it stays in the resource handler and in the accessory list.
                        mResourceHandler.removeConnectedAccessory(accessory);
                        removeAccessory(accessory);
                        mInternalEventQueue.onAccessoryDisconnectSuccess(accessory);
                    }

                    @Override
                    public void onFailure(MposError mposError) {
                        mInternalEventQueue.onAccessoryDisconnectFailure(accessory, mposError);
                    }
                });

                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    mInternalEventQueue.onAccessoryDisconnectFailure(accessory, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });

    }

    @Override
    public void cancelConnectToAccessory(final Accessory accessory) {
        Log.t(TAG, "cancelConnectToAccessory");

        if (accessory == null) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(null,
                    new DefaultMposError(ErrorType.PARAMETER_INVALID, "Provider#cancelConnectToAccessory required an accessory"));
            return;
        }

        if (!(accessory instanceof AbstractAccessory)) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory,
                    new DefaultMposError(ErrorType.PARAMETER_INVALID, "Provider#cancelConnectToAccessory requires an AbstractAccessory instance"));
            return;
        }

        if (mResourceHandler.isAccessoryInWorkflow(accessory) || mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory,
                    new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Provider#cancelConnectToAccessory accessory is busy."));
            return;
        }

        // A connected accessory is past the connect phase, so the cancel is refused with
        // ACCESSORY_ERROR; disconnectFromAccessory covers that state.
        if (accessory.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory,
                    new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Provider#cancelConnectToAccessory accessory is already connected."));
            return;
        }

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object o) {
                        // Removing the accessory from the connecting set keeps hardReset from
                        // cancelling a connect that has already ended.
                        mConnectingToAccessories.remove(accessory);
                        mInternalEventQueue.onAccessoryCancelConnectSuccess(accessory);
                    }

                    @Override
                    public void onFailure(MposError mposError) {
                        mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, mposError);
                    }
                });

                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    //have to manually remove this accessory if the accessory is currently in connect phase
                    mConnectingToAccessories.remove(accessory);
                    mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    @Override
    public void checkUpdateRequirementForAccessory(Accessory accessory) {
        internalCheckUpdateRequirementForAccessory(mAccessoryProcessor, mOnlineConfiguration, accessory);
    }

    /**
     * Offline variant: the offline configuration check must succeed first. If it fails, the error
     * is posted as a check-update failure and no workflow starts.
     */
    public void checkUpdateRequirementForAccessoryOffline(final Accessory accessory) {
        checkOfflineProcessingEnabled(new ResultCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration result) {
                internalCheckUpdateRequirementForAccessory(mOfflineAccessoryProcessor, mOfflineConfiguration, accessory);
            }

            @Override
            public void onFailure(MposError mposError) {
                mInternalEventQueue.onAccessoryCheckUpdateFailure(accessory, mposError);
            }
        });
    }

    /**
     * Shared by the online and offline update checks; the configuration's runtime type decides
     * which workflow is built. An accessory bound to a transaction is rejected with ACCESSORY_BUSY
     * through the event queue. A non-payment accessory throws MposRuntimeException on the caller's
     * thread.
     */
    private void internalCheckUpdateRequirementForAccessory(PaymentOperations accessoryOperations, Configuration configuration, final Accessory accessory) {
        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            mInternalEventQueue.onAccessoryCheckUpdateFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
            return;
        }
        if (!(accessory instanceof PaymentAccessory)) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Only possible to check update requirement of a payment accessory."));
        }

        final AbstractPaymentAccessory paymentAccessory = (AbstractPaymentAccessory) accessory;
        // Stops the pending idle-screen timer before the workflow starts using the accessory.
        paymentAccessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        final AccessoryUpdateCheckWorkflow workflow;

        // An OnlineConfiguration gets the full online workflow, with the processors, configuration
        // storage, both configurations and the locale. Any other Configuration, such as
        // mOfflineConfiguration, gets the offline workflow, which needs only the configuration and
        // the accessory.
        if (configuration instanceof OnlineConfiguration) {
            workflow = WorkflowFactory.createUpdateCheckWorkflow(accessoryOperations, mTransactionProcessor,
                    mStorageManager.getConfigurationStorage(), configuration,
                    mOfflineConfiguration, getLocale(), paymentAccessory);
        }
        else {
            workflow = WorkflowFactory.createOfflineUpdateCheckWorkflow(configuration, paymentAccessory);
        }

        // Attached before start, so concurrent callers see the accessory as in a workflow; both
        // check callbacks detach it again.
        mResourceHandler.attachWorkflow(workflow, accessory);
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_UPDATE_CHECK, "starting update check for accessory");
        // This workflow reports only check results, so the update callbacks are left empty.
        workflow.start(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {

            }

            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {

            }

            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_UPDATE_CHECK,
                        "completed check for accessory with status '" + accessoryUpdateRequirement.getUpdateRequirementStatus() + "', components '" +
                                accessoryUpdateRequirement.getUpdateRequirementComponents() + "'");
                mResourceHandler.detachWorkflow(workflow, accessory);
                mInternalEventQueue.onAccessoryCheckUpdateSuccess(accessory, accessoryUpdateRequirement);
            }

            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE_CHECK, mposError.toString());
                // Only the failure path persists the profiler record.
                mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                mResourceHandler.detachWorkflow(workflow, accessory);
                mInternalEventQueue.onAccessoryCheckUpdateFailure(accessory, mposError);
            }
        });
    }

    @Override
    public void updateAccessory(Accessory accessory) {
        internalUpdateAccessory(mAccessoryProcessor, mTransactionProcessor, accessory);
    }

    /**
     * The measurement starts before validation so that the busy path can close it with an error.
     * Accessories whose requirements include AUTHENTICATE_BEFORE_UPDATE go through
     * authenticateBeforeUpdate, which chains into updateAccessoryAfterAuthentication; all others
     * go straight to the update.
     */
    private void internalUpdateAccessory(final PaymentOperations accessoryOperations, final TransactionOperations transactionProcessor, final Accessory accessory) {
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_UPDATE, "starting accessory update");

        // As in the update check, only being bound to a transaction counts as busy here; a
        // non-payment accessory throws instead of posting an event.
        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            DefaultMposError err = new DefaultMposError(ErrorType.ACCESSORY_BUSY);
            mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, err.toString());
            mInternalEventQueue.onAccessoryUpdateFailure(accessory, err);
            return;
        }
        if (!(accessory instanceof PaymentAccessory)) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Only possible to update a payment accessory."));
        }

        final AbstractPaymentAccessory paymentAccessory = (AbstractPaymentAccessory) accessory;
        paymentAccessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();


        if (paymentAccessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AUTHENTICATE_BEFORE_UPDATE)) {
            authenticateBeforeUpdate(accessoryOperations, transactionProcessor, accessory);
        } else {
            updateAccessoryAfterAuthentication(accessoryOperations, transactionProcessor, accessory);
        }
    }

    @Override
    public void provisionAccessory(final Accessory accessory) {
        internalProvisionAccessory(mAccessoryProcessor, accessory);
    }

    /**
     * Fetches the whitelist for a payment accessory and stores the returned set in the online
     * configuration before reporting success. No busy check is made and no workflow is attached,
     * and a non-payment accessory throws MposRuntimeException.
     */
    private void internalProvisionAccessory(PaymentOperations accessoryOperations, final Accessory accessory) {
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_PROVISION, "starting accessory provision");

        if (!(accessory instanceof PaymentAccessory)) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Only possible to provision a payment accessory."));
        }

        final PaymentAccessory paymentAccessory = (PaymentAccessory) accessory;

        accessoryOperations.fetchWhitelistForPayment(paymentAccessory, new PaymentWhitelistCallback() {
            @Override
            public void success(PaymentAccessory accessory, Set<WhitelistAccessory> accessories) {
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_PROVISION, "completed accessory provision with success");

                // Stored before the success event, so listeners already find the new whitelist in
                // the online configuration.
                mOnlineConfiguration.setWhitelistAccessories(accessories);
                mInternalEventQueue.onAccessoryProvisionSuccess(accessory);
            }

            @Override
            public void failure(PaymentAccessory accessory, MposError mposError) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_PROVISION, mposError.toString());
                mInternalEventQueue.onAccessoryProvisionFailure(accessory, mposError);
            }
        });
    }

    @Override
    public void updateAccessoryState(final Accessory accessory) {
        Log.t(TAG, "updateAccessoryState");
        if (accessory == null) {
            Log.w(TAG, "Can't update the state of the given accessory, it's null!");
            return;
        }

        if (mResourceHandler.isAccessoryInWorkflow(accessory)) {
            Log.w(TAG, "Can't update the state of the given accessory, it's busy!");
            return;
        }
        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            Log.w(TAG, "Can't update the state of the given accessory, it's busy!");
            return;
        }

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The cast requires an AbstractPaymentAccessory.
                AbstractPaymentAccessory paymentAccessory = (AbstractPaymentAccessory) accessory;

                final AccessoryInformationWorkflow accessoryInformationWorkflow
                        = new AccessoryInformationWorkflow(paymentAccessory);
                // Attached so that other operations treat the accessory as busy until the fetch
                // finishes; both callbacks detach it.
                mResourceHandler.attachWorkflow(accessoryInformationWorkflow, accessory);

                accessoryInformationWorkflow.fetchInformation(new GenericOperationSuccessFailureListener<AccessoryWorkflowBase, Accessory>() {
                    @Override
                    public void onOperationSuccess(AccessoryWorkflowBase workflow, Accessory updatedAccessory) {
                        // Battery state and level are read from the accessory when the fetch
                        // reports success.
                        BusProvider.getInstance().post(new AccessoryBatteryStateChangedBusEvent(accessory, accessory.getBatteryState(), accessory.getBatteryLevel()));
                        mResourceHandler.detachWorkflow(workflow, updatedAccessory);
                    }

                    @Override
                    public void onOperationFailure(AccessoryWorkflowBase workflow, MposError mposError) {
                        Log.w(TAG, "Can't update the state of the given accessory error=" + mposError);
                        mResourceHandler.detachWorkflow(workflow, accessory);
                    }
                });

                return null;
            }
        });
    }

    /**
     * Runs the authentication workflow as its own attached workflow. On success it is detached
     * before updateAccessoryAfterAuthentication attaches the update workflow, so the accessory
     * never carries both at once. On failure it closes the ACCESSORY_UPDATE measurement opened in
     * internalUpdateAccessory and posts an update failure.
     */
    private void authenticateBeforeUpdate(final PaymentOperations accessoryOperations, final TransactionOperations transactionProcessor, final Accessory accessory) {
        Log.t(TAG, "start authentication");

        final AbstractPaymentAccessory paymentAccessory = (AbstractPaymentAccessory) accessory;
        AccessoryAuthenticationWorkflow workflow = new AccessoryAuthenticationWorkflow(accessoryOperations, paymentAccessory);
        mResourceHandler.attachWorkflow(workflow, accessory);

        workflow.authenticate(new GenericOperationSuccessFailureListener<AccessoryWorkflowBase, Void>() {
            @Override
            public void onOperationSuccess(AccessoryWorkflowBase workflow, Void parameter) {
                mResourceHandler.detachWorkflow(workflow, accessory);
                updateAccessoryAfterAuthentication(accessoryOperations, transactionProcessor, accessory);
            }

            @Override
            public void onOperationFailure(AccessoryWorkflowBase workflow, MposError mposError) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, mposError.toString());
                mResourceHandler.detachWorkflow(workflow, accessory);

                mInternalEventQueue.onAccessoryUpdateFailure(accessory, mposError);
            }
        });
    }

    /**
     * Builds an online update-check workflow and hands it to the update workflow. The check uses
     * mOnlineConfiguration whichever processors were passed in.
     */
    private void updateAccessoryAfterAuthentication(final PaymentOperations accessoryOperations, final TransactionOperations transactionProcessor, final Accessory accessory) {
        Log.t(TAG, "authentication successful, starting update");

        final AccessoryUpdateCheckWorkflow updateCheckWorkflow = WorkflowFactory.createUpdateCheckWorkflow(accessoryOperations, transactionProcessor,
                mStorageManager.getConfigurationStorage(), mOnlineConfiguration,
                mOfflineConfiguration, getLocale(), (AbstractPaymentAccessory)accessory);

        // Besides the check workflow, the update workflow receives the online configuration, the
        // whitelist cache and the current provider options.
        final AccessoryUpdateWorkflow workflow = new AccessoryUpdateWorkflow(accessoryOperations, mOnlineConfiguration, mWhitelistCache, getProviderOptions(), ((AbstractPaymentAccessory) accessory), updateCheckWorkflow);
        mResourceHandler.attachWorkflow(workflow, accessory);

        workflow.startUpdate(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_UPDATE, "accessory updated");
                mResourceHandler.detachWorkflow(workflow, accessory);
                mInternalEventQueue.onAccessoryUpdateSuccess(accessory);
            }

            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, mposError.toString());
                mResourceHandler.detachWorkflow(workflow, accessory);
                mInternalEventQueue.onAccessoryUpdateFailure(accessory, mposError);
            }

            // The check callbacks are left empty; this listener acts only on the update outcome.
            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {

            }

            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {

            }
        });
    }

    @Override
    public void registerTransaction(final TransactionParameters transactionParameters) {
        internalRegisterTransaction(mTransactionProcessor, transactionParameters);
    }

    /**
     * Each call returns a new factory instance.
     */
    @Deprecated
    @Override
    public TransactionTemplateFactory getTransactionTemplateFactory() {
        return new DefaultTransactionTemplateFactory();
    }

    /**
     * Converts the template into TransactionParameters and registers it through the online path.
     */
    @Deprecated
    @Override
    public void registerTransactionWithTemplate(TransactionTemplate transactionTemplate) {
        registerTransaction(TransactionParametersHelper.createFromTransactionTemplate(transactionTemplate));
    }

    /**
     * Offline registration runs only after the offline configuration check succeeds; a failed
     * check is posted as a registration failure.
     */
    public void registerTransactionOffline(final TransactionParameters transactionParameters) {
        checkOfflineProcessingEnabled(new ResultCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration result) {
                internalRegisterTransaction(mOfflineTransactionProcessor, transactionParameters);
            }

            @Override
            public void onFailure(MposError mposError) {
                mInternalEventQueue.onTransactionRegisterFailure(mposError);
            }
        });
    }

    /**
     * Asks the chosen processor for the transaction through checkTransactionStatus in a background
     * task. On success the profiler is tied to the transaction and remote logging is set up with
     * the session the processor returns, and then listeners are notified. The continuation handles
     * exceptions thrown inside call(): it closes the measurement and posts a registration failure.
     */
    private void internalRegisterTransaction(final TransactionOperations transactionProcessor, final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REGISTRATION, "registering offline transaction");
                transactionProcessor.checkTransactionStatus(transactionParameters, new TransactionStringCallback() {
                    @Override
                    public void success(Transaction transaction, String loggingSession) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REGISTRATION, "registered transaction with id '" + transaction.getIdentifier());
                        mProfiler.setTransaction(transaction);

                        // Called before the success event, so remote logging for this transaction
                        // is in place when listeners start working with it.
                        setupRemoteLogging(loggingSession, transaction.getIdentifier());

                        mInternalEventQueue.onTransactionRegisterSuccess(transaction);
                    }

                    @Override
                    public void failure(MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REGISTRATION, error.toString());
                        mInternalEventQueue.onTransactionRegisterFailure(error);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    final MposError mposError = new DefaultMposError(task.getError());

                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REGISTRATION, mposError.toString());
                    mInternalEventQueue.onTransactionRegisterFailure(mposError);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /* REMOTE LOGGER */

    private void setupRemoteLogging(String loggerSession, String transactionIdentifier) {
        cleanupLogger();

        if (loggerSession == null) {
            return;
        }

        mRemoteLoggingManager = new RemoteLoggingManager(loggerSession, transactionIdentifier, mPlatformToolkit.getDeviceInformation(), mProviderOptions);
        mRemoteLoggingManager.register();
    }

    /**
     * Removes the logger named REMOTE_LOGGER from Log and forgets the manager. It does nothing
     * when no manager is held, so it can be called repeatedly.
     */
    private void cleanupLogger() {
        if (mRemoteLoggingManager != null) {
            Log.remove("REMOTE_LOGGER");
            mRemoteLoggingManager = null;
        }
    }

    /* LOOKUP */

    @Override
    public void lookupTransactionWithSessionIdentifier(final String identifier) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(new String[]{identifier}), Arrays.asList(new String[]{"identifier"}));

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction lookup with session identifier '" + identifier + "'");

                mTransactionProcessor.queryTransactionByReference(identifier, new StringTransactionCallback() {
                    @Override
                    public void success(String transactionReference, Transaction transaction, String loggingSession) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP,
                                "transaction with session identifier found, transaction identifier '" + transaction.getIdentifier() + "'");
                        mProfiler.setTransaction(transaction);

                        setupRemoteLogging(loggingSession, transaction.getIdentifier());

                        mInternalEventQueue.onTransactionLookupWithSessionIdentifierSuccess(transactionReference, transaction);
                    }

                    @Override
                    public void failure(String transactionReference, MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                        mInternalEventQueue.onTransactionLookupWithSessionIdentifierFailure(transactionReference, error);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    final MposError mposError = new DefaultMposError(task.getError());

                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
                    // The continuation has no reference from the processor, so it reports the
                    // failure with the identifier the caller passed in.
                    mInternalEventQueue.onTransactionLookupWithSessionIdentifierFailure(identifier, mposError);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    @Override
    public void lookupTransactionWithTransactionIdentifier(final String transactionIdentifier) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(new String[]{transactionIdentifier}), Arrays.asList(new String[]{"identifier"}));

        internalLookupTransactionWithTransactionIdentifier(mTransactionQueryProcessor, transactionIdentifier);
    }

    /**
     * Offline variant: validated on the caller's thread, then gated by the offline configuration
     * check.
     */
    public void lookupTransactionWithTransactionIdentifierOffline(final String transactionIdentifier) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(new String[]{transactionIdentifier}), Arrays.asList(new String[]{"identifier"}));

        checkOfflineProcessingEnabled(new ResultCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration result) {
                internalLookupTransactionWithTransactionIdentifier(mOfflineTransactionQueryProcessor, transactionIdentifier);
            }

            @Override
            public void onFailure(MposError mposError) {
                mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(transactionIdentifier, mposError);
            }
        });
    }

    /**
     * Runs queryTransactionsByString on the given processor with the current locale and posts
     * success or failure keyed by the transaction identifier. The continuation reports exceptions
     * inside call() the same way.
     */
    private void internalLookupTransactionWithTransactionIdentifier(final TransactionFilterOperations processor, final String transactionIdentifier) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction lookup with transaction identifier '" + transactionIdentifier + "'");

                processor.queryTransactionsByString(transactionIdentifier, getLocale(), new StringTransactionCallback() {
                    @Override
                    public void success(String transactionReference, Transaction transaction, String loggingSession) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP,
                                "transaction with transaction identifier found, transaction identifier '" + transaction.getIdentifier() + "'");
                        mProfiler.setTransaction(transaction);

                        mInternalEventQueue.onTransactionLookupWithTransactionIdentifierSuccess(transactionReference, transaction);
                    }

                    @Override
                    public void failure(String transactionReference, MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                        mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(transactionReference, error);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    final MposError mposError = new DefaultMposError(task.getError());

                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
                    mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(transactionIdentifier, mposError);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /* START TRANSACTION */

    @Override
    public void startTransaction(final Transaction transaction, final Accessory accessory) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                startTransaction_queued(transaction, accessory);
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    returnTransactionFailure(transaction, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    /**
     * Validates the accessory and binds it to the transaction. The checks run in this order:
     * payment accessory, no attached workflow, not already used for a transaction, canTransaction;
     * the first one that fails ends the transaction. The accessory isn't set on the transaction
     * yet at that point, so returnTransactionFailure skips the idle screen and detaches the
     * transaction without an accessory. For example, starting a second transaction on an accessory
     * already bound to one ends with ACCESSORY_BUSY.
     */
    private void startTransaction_queued(final Transaction transaction, final Accessory accessory) {
        Log.i(TAG, "checking transaction preconditions");
        mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "starting processing transaction");

        final DefaultTransaction defaultTransaction;

        if (!(accessory instanceof PaymentAccessory)) {
            returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            return;
        }

        if (mResourceHandler.isAccessoryInWorkflow(accessory)) {
            returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
            return;
        }
        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
            return;
        }

        if (!mResourceHandler.canTransaction(transaction, accessory)) {
            returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
            return;
        }

        // Requires a DefaultTransaction. The transaction is attached first and then wired to the
        // accessory and to this provider; clearTransaction undoes all three.
        defaultTransaction = (DefaultTransaction) transaction;
        mResourceHandler.attachTransaction(transaction, accessory);
        defaultTransaction.setAccessory((AbstractPaymentAccessory) accessory);
        defaultTransaction.setProvider(this);

        // Resets accessory state left from earlier transactions and stops the idle-screen timer
        // before processing begins.
        defaultTransaction.getAccessory().resetGlobalStateBeforeTransaction();
        defaultTransaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        // Only OFFLINE mode goes through the offline configuration check and uses the offline
        // configuration; every other mode uses the online configuration.
        if (transaction.getMode() == TransactionMode.OFFLINE) {
            startTransactions_checkOfflineProcessingEnabled(defaultTransaction);
        }
        else {
            startTransaction_checkUpdateRequirementsAndWhitelist(defaultTransaction, mOnlineConfiguration);
        }
    }

    /**
     * If the offline configuration check fails, the transaction ends with its error; otherwise
     * processing continues with mOfflineConfiguration.
     */
    private void startTransactions_checkOfflineProcessingEnabled(final DefaultTransaction transaction) {
        checkOfflineProcessingEnabled(new ResultCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration result) {
                startTransaction_checkUpdateRequirementsAndWhitelist(transaction, mOfflineConfiguration);
            }

            @Override
            public void onFailure(MposError mposError) {
                returnTransactionFailure(transaction, mposError);
            }
        });
    }

    /**
     * Builds a new check on each call over the current offline configuration and configuration
     * storage and forwards its result to the callback, so each offline entry point reads the
     * latest state.
     */
    private void checkOfflineProcessingEnabled(final ResultCallback<Configuration> callback) {
        final OfflineConfigurationCheck configurationCheck
                = new OfflineConfigurationCheck(mOfflineConfiguration, mStorageManager.getConfigurationStorage());
        configurationCheck.checkConfiguration(callback);
    }

    /**
     * Runs the update check as an attached workflow before card processing. The accessory
     * processor follows the transaction mode, and the online workflow also receives
     * mTransactionProcessor. A null requirement ends the transaction with SERVER_INVALID_RESPONSE,
     * UPDATE_AVAILABLE_AND_REQUIRED ends it with ACCESSORY_REQUIRES_UPDATE, and any other status
     * continues to card resolution. A failed check ends it with the check's own error.
     */
    private void startTransaction_checkUpdateRequirementsAndWhitelist(final DefaultTransaction transaction, final Configuration configuration) {
        Log.i(TAG, "checking update requirement");

        final PaymentOperations paymentOperations = getAccessoryProcessor(transaction);
        final AccessoryUpdateCheckWorkflow workflow;
        final AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();

        if (configuration instanceof OnlineConfiguration) {
            workflow = WorkflowFactory.createUpdateCheckWorkflow(paymentOperations, mTransactionProcessor,
                    mStorageManager.getConfigurationStorage(), configuration,
                    mOfflineConfiguration, getLocale(), paymentAccessory);
        }
        else {
            workflow = WorkflowFactory.createOfflineUpdateCheckWorkflow(configuration, paymentAccessory);
        }
        mResourceHandler.attachWorkflow(workflow, paymentAccessory);

        workflow.start(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {

            }

            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {

            }

            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {
                // Detached before either branch, so the accessory isn't left marked as in a
                // workflow when the transaction ends or the card workflow starts.
                mResourceHandler.detachWorkflow(workflow, accessory);
                if (accessoryUpdateRequirement == null) {
                    Log.w(TAG, "accessory update did not produce the desired result: (null) update requirement");

                    returnTransactionFailure(transaction, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                    return;
                }

                if (accessoryUpdateRequirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED) {
                    Log.w(TAG, "accessory did not pass update check");

                    returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE));
                    return;
                }

                Log.i(TAG, "accessory passed all update checks");
                startTransaction_resolveCard(transaction, configuration);
            }

            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {
                Log.w(TAG, "accessor update check failed, either not on whitelist or server not reachable");

                mResourceHandler.detachWorkflow(workflow, accessory);
                returnTransactionFailure(transaction, mposError);
            }
        });
    }

    /**
     * Starts the transaction workflow with the mode-chosen processor and the given configuration.
     * Declined and aborted outcomes pass a null error to returnTransactionFailure, which picks the
     * event from the transaction status, so those paths depend on the workflow having set the
     * status to DECLINED or ABORTED.
     */
    private void startTransaction_resolveCard(final DefaultTransaction transaction, final Configuration configuration) {
        Log.i(TAG, "resolving card");

        final TransactionOperations transactionProcessor = getTransactionProcessor(transaction);
        final TransactionWorkflow workflow = ProviderHelper.createTransactionWorkflow(transactionProcessor, configuration, getLocale());

        // The same workflow serves as the interaction target for continueTransaction and as the
        // abort handle for abortTransaction.
        updateTransactionWorkflows(transaction, workflow, workflow);
        workflow.start(transaction, new TransactionListener() {

            @Override
            public void onTransactionApproved(Transaction transaction) {
                returnTransactionSuccess(transaction);
            }

            @Override
            public void onTransactionDeclined(Transaction transaction) {
                returnTransactionFailure(transaction, null);
            }

            @Override
            public void onTransactionAborted(Transaction transaction) {
                returnTransactionFailure(transaction, null);
            }

            @Override
            public void onTransactionFailure(Transaction transaction, MposError mposError) {
                returnTransactionFailure(transaction, mposError);
            }

            @Override
            public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport supportedInputs) {
                // This measurement stays open until continueTransaction closes it.
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ACTION_REQUIRED,
                        "action required for transaction processing '" + action.name() + "'");

                mInternalEventQueue.onTransactionActionRequired(transaction, action, supportedInputs);
            }

            // Merchant abort results are reported through abortTransaction's own callback, so
            // these stay empty.
            @Override
            public void onTransactionAbortSuccess(Transaction transaction) {

            }

            @Override
            public void onTransactionAbortFailure(Transaction transaction, MposError mposError) {

            }
        });
    }

    /* EXECUTE TRANSACTION */

    @Override
    public void executeTransaction(final Transaction transaction, final AccountParameters accountParameters) {
        mResourceHandler.attachTransaction(transaction);
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                final AccountTransactionWorkflow workflow = ProviderHelper.createAlternativeMethodTransactionWorkflow(mProfiler, getLocale(), mTransactionProcessor, mTransactionQueryProcessor);

                // Passing null clears any workflow interaction on the transaction; only the abort
                // handle is set.
                updateTransactionWorkflows((DefaultTransaction) transaction, null, workflow);
                workflow.startWithAccount(transaction, accountParameters, getLocale(), new TransactionListener() {
                    @Override
                    public void onTransactionApproved(Transaction transaction) {
                        mInternalEventQueue.onTransactionApproved(transaction);
                        clearTransaction((DefaultTransaction) transaction);
                    }

                    @Override
                    public void onTransactionDeclined(Transaction transaction) {
                        mInternalEventQueue.onTransactionDeclined(transaction);
                        clearTransaction((DefaultTransaction) transaction);
                    }

                    @Override
                    public void onTransactionAborted(Transaction transaction) {
                        mInternalEventQueue.onTransactionAborted(transaction);
                        clearTransaction((DefaultTransaction) transaction);
                    }

                    @Override
                    public void onTransactionFailure(Transaction transaction, MposError mposError) {
                        mInternalEventQueue.onTransactionFailure(transaction, mposError);
                        clearTransaction((DefaultTransaction) transaction);
                    }

                    @Override
                    public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport supportedInputs) {

                    }

                    @Override
                    public void onTransactionAbortSuccess(Transaction transaction) {
                        mInternalEventQueue.onTransactionAbortSuccess(transaction);
                    }

                    @Override
                    public void onTransactionAbortFailure(Transaction transaction, MposError mposError) {
                        mInternalEventQueue.onTransactionAbortFailure(transaction, mposError);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    // Posts the failure with a null transaction but still clears the original one.
                    mInternalEventQueue.onTransactionFailure(null, new DefaultMposError(task.getError()));
                    clearTransaction((DefaultTransaction) transaction);
                }
                return null;
            }
        });
    }

    /**
     * Ends a card transaction as approved. The idle screen is restored and the transaction
     * detached before the event fires, so a listener already finds the accessory free.
     */
    private void returnTransactionSuccess(Transaction transaction) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        displayIdleScreenConditionalOrWaitForCardRemoval(defaultTransaction.getAccessory());
        clearTransaction(defaultTransaction);

        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING,
                "transaction processing finished with status  '" + transaction.getStatus() + "'");
        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
        mInternalEventQueue.onTransactionApproved(transaction);
    }

    /**
     * Ends a card transaction that wasn't approved and picks the event from its status: DECLINED
     * posts onTransactionDeclined, ABORTED posts onTransactionAborted, and any other status posts
     * onTransactionFailure with the given error. For example, a precondition failure on an
     * INITIALIZED transaction posts a failure carrying ACCESSORY_BUSY.
     */
    private void returnTransactionFailure(Transaction transaction, MposError mposError) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        displayIdleScreenConditionalOrWaitForCardRemoval(defaultTransaction.getAccessory());
        clearTransaction(defaultTransaction);

        if (transaction.getStatus() == TransactionStatus.DECLINED) {
            mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "declined");
            mInternalEventQueue.onTransactionDeclined(transaction);
        } else if (transaction.getStatus() == TransactionStatus.ABORTED) {
            mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "aborted");
            mInternalEventQueue.onTransactionAborted(transaction);
        } else {
            mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING, mposError.toString());
            mInternalEventQueue.onTransactionFailure(transaction, mposError);
        }
        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
    }

    /**
     * Abort outcomes are only posted; they don't clear the transaction.
     */
    private void returnTransactionAbortSuccess(Transaction transaction) {
        mInternalEventQueue.onTransactionAbortSuccess(transaction);
    }

    private void returnTransactionAbortFailure(Transaction transaction, MposError mposError) {
        mInternalEventQueue.onTransactionAbortFailure(transaction, mposError);
    }

    /**
     * Unlinks the transaction from its workflows, accessory and provider, then detaches it from
     * the resource handler. The accessory is read before it is cleared, because the
     * accessory-specific detach needs it. canBeAborted is compared before and after, so a
     * TransactionStateChangedBusEvent goes out only when abortability actually changed.
     */
    private void clearTransaction(DefaultTransaction transaction) {
        boolean previousCanBeAborted = transaction.canBeAborted();
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        transaction.setWorkflowInteraction(null);
        transaction.setWorkflowAbort(null);
        transaction.setAccessory(null);
        transaction.setProvider(null);

        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);

        // A transaction from executeTransaction has no accessory, so it is detached by transaction
        // alone.
        if (accessory == null) {
            mResourceHandler.detachTransaction(transaction);
        } else {
            mResourceHandler.detachTransaction(transaction, accessory);
        }

        if (previousCanBeAborted != transaction.canBeAborted()) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), transaction.canBeAborted()));
        }
    }

    /**
     * Installs the interaction and abort handle on the transaction and copies the interaction onto
     * its accessory when one is bound; passing null clears them. Publishes a state-change event
     * only when canBeAborted flips.
     */
    private void updateTransactionWorkflows(DefaultTransaction transaction, WorkflowInteraction interaction, AbortableWorkflow abortableWorkflow) {
        boolean previousCanBeAborted = transaction.canBeAborted();
        transaction.setWorkflowInteraction(interaction);
        transaction.setWorkflowAbort(abortableWorkflow);

        if (transaction.getAccessory() != null) {
            transaction.getAccessory().setWorkflowInteraction(interaction);
        }

        if (previousCanBeAborted != transaction.canBeAborted()) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), transaction.canBeAborted()));
        }
    }

    @Override
    public void continueTransaction(final Transaction transaction, final TransactionAction action, final TransactionActionResponse data) {
        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ACTION_REQUIRED,
                "action required completed");

        if (!mResourceHandler.isAnyTransactionOngoing()) {
            returnTransactionFailure(transaction, new DefaultMposError(new RuntimeException("there is no active transaction going on")));
            return;
        }

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                ((DefaultTransaction) transaction).getWorkflowInteraction().continueWithAction(action, data);

                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(final Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    returnTransactionFailure(transaction, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    @Override
    public void abortTransaction(Transaction transaction) {
        abortTransaction(transaction, AbortReason.MERCHANT_ABORTED);
    }

    @Override
    public void abortTransaction(final Transaction transaction, final AbortReason abortReason) {
        if (isTransactionNotOngoingButInitialized(transaction)) {

            AbortReasonHandler.applyAbortReason(abortReason, (DefaultTransaction) transaction);

            abortInitializedTransaction(transaction);
            return;
        }

        // With no transaction ongoing at all, the call ends the transaction as a failure rather
        // than posting an abort failure.
        if (!mResourceHandler.isAnyTransactionOngoing()) {
            returnTransactionFailure(transaction, new DefaultMposError(new RuntimeException("there is no active transaction going on")));
            return;
        }

        if (abortReason != AbortReason.MERCHANT_ABORTED) {
            returnTransactionAbortFailure(transaction,
                    new DefaultMposError(ErrorType.PARAMETER_INVALID,
                            "transaction already started, only AbortReason.MERCHANT_ABORTED allowed at this point"));
            return;
        }

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                final DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                // A missing abort handle also ends the transaction as a failure, not as an abort
                // failure.
                if (defaultTransaction.getWorkflowAbort() == null) {
                    returnTransactionFailure(transaction, new DefaultMposError(ErrorType.TRANSACTION_INVALID, "transaction has no abort workflow"));
                    return null;
                }

                Log.t(TAG, "starting abort: " + defaultTransaction.getWorkflowAbort());
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "starting merchant abort transaction");
                defaultTransaction.getWorkflowAbort().abort(new SimpleCallback() {
                    @Override
                    public void success() {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "merchant abort completed");
                        // Abort success only posts the abort event; whichever workflow callback
                        // ends the transaction is what clears it.
                        returnTransactionAbortSuccess(defaultTransaction);
                    }

                    @Override
                    public void failure(MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, mposError.toString());
                        returnTransactionAbortFailure(transaction, mposError);
                    }
                });

                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    returnTransactionFailure(transaction, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    /**
     * True only when all three conditions hold: status INITIALIZED, no abort workflow installed,
     * and the resource handler doesn't consider the transaction ongoing.
     */
    private boolean isTransactionNotOngoingButInitialized(Transaction transaction) {
        return (transaction.getStatus() == TransactionStatus.INITIALIZED
                && ((DefaultTransaction) transaction).getWorkflowAbort() == null
                && !mResourceHandler.isOngoing(transaction));
    }

    /**
     * Voids the transaction through the processor that matches its mode and posts the result as an
     * abort outcome; nothing is attached to or detached from the resource handler.
     */
    private void abortInitializedTransaction(final Transaction transaction) {
        mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT,
                "starting merchant abort transaction");

        final TransactionOperations transactionProcessor = getTransactionProcessor(transaction);

        transactionProcessor.voidTransaction(transaction, getLocale(), new TransactionResultCallback() {
            @Override
            public void success(Transaction transaction) {
                mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "merchant abort completed");
                returnTransactionAbortSuccess(transaction);
            }

            @Override
            public void failure(Transaction transaction, MposError mposError) {
                mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, mposError.toString());
                returnTransactionAbortFailure(transaction, mposError);
            }
        });
    }

    @Override
    public void refundTransactionWithoutCard(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND,
                        "starting transaction refund without card, referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");
                mTransactionProcessor.startTransaction(transactionParameters, getLocale(), new TransactionCallback() {
                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND,
                                "transaction refund without card completed, transaction identifier '" + transaction.getIdentifier() + "'");

                        if (transaction.getStatus().equals(TransactionStatus.APPROVED)) {
                            mInternalEventQueue.onRefundTransactionApproved(transaction);
                        } else if (transaction.getStatus().equals(TransactionStatus.DECLINED)) {
                            mInternalEventQueue.onRefundTransactionDeclined(transaction);
                        } else {
                            mInternalEventQueue.onRefundTransactionFailure(transactionParameters, null, transaction);
                        }

                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void failure(MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, error.toString());
                        mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }

        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    final MposError mposError = new DefaultMposError(task.getError());

                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, mposError.toString());
                    mInternalEventQueue.onRefundTransactionFailure(transactionParameters, mposError, null);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    @Override
    public void refundTransaction(TransactionParameters parameters) {
        internalRefundTransaction(mTransactionProcessor, parameters);
    }

    /**
     * Offline refund, gated by the offline configuration check.
     */
    public void refundTransactionOffline(final TransactionParameters transactionParameters) {
        checkOfflineProcessingEnabled(new ResultCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration result) {
                internalRefundTransaction(mOfflineTransactionProcessor, transactionParameters);
            }

            @Override
            public void onFailure(MposError mposError) {
                mInternalEventQueue.onRefundTransactionFailure(transactionParameters, mposError, null);
            }
        });
    }

    /**
     * Starts the refund on the given processor in the background. Any success callback is posted
     * as onRefundTransactionApproved; the returned status isn't inspected here.
     */
    private void internalRefundTransaction(final TransactionOperations transactionProcessor, final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND,
                        "starting transaction refund (v2.1 method), referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");

                transactionProcessor.startRefund(transactionParameters, getLocale(), new TransactionCallback() {
                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND,
                                "transaction refund (v2.1 method), transaction identifier '" + transaction.getIdentifier() + "'");

                        mInternalEventQueue.onRefundTransactionApproved(transaction);

                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void failure(MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, error.toString());
                        mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }

        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    final MposError mposError = new DefaultMposError(task.getError());

                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, mposError.toString());
                    mInternalEventQueue.onRefundTransactionFailure(transactionParameters, mposError, null);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    @Override
    public void captureTransaction(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_CAPTURE,
                        "starting transaction capture, referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");

                mTransactionProcessor.startPreAuth(transactionParameters, getLocale(), new TransactionCallback() {
                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_CAPTURE,
                                "transaction capture, transaction identifier '" + transaction.getIdentifier() + "'");

                        mInternalEventQueue.onCaptureTransactionApproved(transactionParameters, transaction);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void failure(MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_CAPTURE, error.toString());
                        mInternalEventQueue.onCaptureTransactionFailure(transactionParameters, error);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError mposError = new DefaultMposError(task.getError());

                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_CAPTURE, mposError.toString());
                    mInternalEventQueue.onCaptureTransactionFailure(transactionParameters, mposError);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    @Override
    public void tipAdjustTransaction(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_TIP_ADJUST,
                        "starting tip adjust on transaction, referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");

                mTransactionProcessor.startReversal(transactionParameters, getLocale(), new TransactionCallback() {
                    @Override
                    public void success(Transaction tipAdjustTransaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_TIP_ADJUST,
                                "transaction tip adjustment, transaction identifier '" + tipAdjustTransaction.getIdentifier() + "'");

                        mInternalEventQueue.onTipAdjustTransactionApproved(transactionParameters, tipAdjustTransaction);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void failure(MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_TIP_ADJUST, error.toString());
                        mInternalEventQueue.onTipAdjustTransactionFailure(transactionParameters, error);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError mposError = new DefaultMposError(task.getError());

                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_TIP_ADJUST, mposError.toString());
                    mInternalEventQueue.onTipAdjustTransactionFailure(transactionParameters, mposError);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }

                return null;
            }
        });
    }

    @Override
    public void internalReactToAccessoryDisconnect(AbstractAccessory accessory) {
        Log.d(TAG, "Got internal accessory disconnect trigger, now aborting transaction if ongoing");

        Transaction transaction = mResourceHandler.getTransactionRunningOnAccessory(accessory);
        if (transaction != null) {
            AbortableWorkflow abortableWorkflow = ((DefaultTransaction) transaction).getWorkflowAbort();

            if (abortableWorkflow != null) {
                abortableWorkflow.abortAsResultOfAccessoryDisconnect();
            }
        }
    }

    /* RECEIPTS */

    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, final String emailAddress) {

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                internalSendCustomerReceiptForTransaction(transactionIdentifier, emailAddress);
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    mInternalEventQueue.onCustomerReceiptSendFailure(transactionIdentifier, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    /**
     * Passes the provider locale through LocalizationServer's check before requesting the receipt
     * from the query processor; the processor's callback supplies the identifier in the posted
     * event.
     */
    private void internalSendCustomerReceiptForTransaction(String transactionIdentifier, String emailAddress) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(new String[]{transactionIdentifier, emailAddress}), Arrays.asList(new String[]{"transactionIdentifier", "emailAddress"}));
        final Locale locale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(sLocale);
        mTransactionQueryProcessor.fetchReceipt(transactionIdentifier, emailAddress, locale, new StringResultCallback() {
            @Override
            public void success(String identifier) {
                mInternalEventQueue.onCustomerReceiptSendSuccess(identifier);
            }

            @Override
            public void failure(String identifier, MposError error) {
                mInternalEventQueue.onCustomerReceiptSendFailure(identifier, error);
            }
        });
    }

     /* QUERY TRANSACTIONS */

    @Override
    public void queryTransactions(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit) {
        // Online query through the transaction query processor.
        internalQueryTransaction(mTransactionQueryProcessor, filterParameters, includeReceipts, offset, limit);
    }

    /**
     * Offline query, gated by the offline configuration check; a failed check is posted with all
     * query arguments.
     */
    public void queryTransactionsOffline(final FilterParameters filterParameters, final boolean includeReceipts, final int offset, final int limit) {
        checkOfflineProcessingEnabled(new ResultCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration result) {
                internalQueryTransaction(mOfflineTransactionQueryProcessor, filterParameters, includeReceipts, offset, limit);
            }

            @Override
            public void onFailure(MposError mposError) {
                mInternalEventQueue.onQueryTransactionsFailure(filterParameters, includeReceipts, offset, limit, mposError);
            }
        });
    }

    /**
     * Filter parameters must be non-null and are checked on the caller's thread; offset and limit
     * are forwarded unchanged. Success and failure events echo all query arguments alongside the
     * result.
     */
    private void internalQueryTransaction(final TransactionFilterOperations processor, final FilterParameters filterParameters, final boolean includeReceipts, final int offset, final int limit) {
        ParameterValidator.checkNull(Arrays.asList(new Object[]{filterParameters}), Arrays.asList(new String[]{"filterParameters"}));
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction query");

                processor.filterTransactions(filterParameters, includeReceipts, offset, limit, getLocale(), new FilteredTransactionsCallback() {
                    @Override
                    public void success(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, List<Transaction> transactionList) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP,
                                "transaction query completed with " + transactionList.size() + " returned transactions");

                        mInternalEventQueue.onQueryTransactionsSuccess(filterParameters, includeReceipts, offset, limit, transactionList);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void failure(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, MposError mposError) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
                        mInternalEventQueue.onQueryTransactionsFailure(filterParameters, includeReceipts, offset, limit, mposError);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    final MposError mposError = new DefaultMposError(task.getError());

                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, mposError.toString());
                    mInternalEventQueue.onQueryTransactionsFailure(filterParameters, includeReceipts, offset, limit, mposError);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }

                return null;
            }
        });
    }

    /* OFFLINE STUFF */

    public void synchronizeConfiguration(final SynchronizeConfigurationListener listener) {
        ParameterValidator.checkNull(Arrays.asList(new Object[]{listener}), Arrays.asList(new String[]{"listener"}));

        mProfiler.beginMeasurement(Profiler.Category.SYNCHRONIZE_CONFIGURATION, "synchronizing offline configuration");

        final OfflineConfigurationFetchWorkflow workflow = new OfflineConfigurationFetchWorkflow(mOfflineConfiguration, mStorageManager.getConfigurationStorage(),
                getLocale(), mTransactionProcessor, mAccessoryProcessor);
        workflow.fetchConfiguration(new ResultCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration result) {
                mProfiler.endMeasurement(Profiler.Category.SYNCHRONIZE_CONFIGURATION, "synchronizing offline configuration completed");

                mOfflineConfiguration = (OfflineConfiguration) result;

                OfflineModuleStatus status;
                // Offline processing counts as enabled exactly when the processing options contain
                // OFFLINE_TRANSACTION_PROCESSING.
                if (mOfflineConfiguration.getProcessingOptionsContainer().hasFeature(ProcessingOption.Feature.OFFLINE_TRANSACTION_PROCESSING)) {
                    status = OfflineModuleStatus.ENABLED;
                } else {
                    status = OfflineModuleStatus.DISABLED;
                }

                final OfflineConfigurationDetails details = new OfflineConfigurationDetails(status);
                listener.onSynchronizationConfigurationSuccess(details);
                mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
            }

            @Override
            public void onFailure(MposError mposError) {
                mProfiler.endMeasurement(Profiler.Category.SYNCHRONIZE_CONFIGURATION, "synchronizing offline configuration completed");
                listener.onSynchronizationConfigurationFailure(mposError);
                mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
            }
        });
    }

    /**
     * Submits stored transactions through the online processor. When the batch completes, a
     * metrics submission starts before the caller's listener is notified, whether or not the batch
     * returned an error.
     */
    public void submitTransactionsBatch(final SubmitTransactionsBatchListener listener) {
        ParameterValidator.checkNull(Arrays.asList(new Object[]{listener}), Arrays.asList(new String[]{"listener"}));

        final SubmitTransactionsWorkflow workflow = new SubmitTransactionsWorkflow(mTransactionProcessor, mStorageManager.getTransactionStorage(),
                new SubmitTransactionsBatchListener() {
                    @Override
                    public void onSubmitTransactionsBatchCompleted(List<SubmittedTransaction> submittedTransactions, MposError mposError) {
                        submitMetricsBatch();
                        listener.onSubmitTransactionsBatchCompleted(submittedTransactions, mposError);
                    }
                });
        workflow.start();
    }

    /**
     * The resource handler's flag keeps metrics submissions from overlapping. A call made while
     * one runs returns at once, and the flag is cleared when the workflow completes, with or
     * without an error.
     */
    private void submitMetricsBatch() {
        if (mResourceHandler.isMetricsSubmissionOngoing()) {
            return;
        }

        mResourceHandler.setMetricsSubmissionOngoing(true);
        final SubmitMetricsWorkflow workflow = new SubmitMetricsWorkflow(mTransactionProcessor, mStorageManager.getMetricsStorage(),
                new SubmitMetricsBatchListener() {
                    @Override
                    public void onSubmitMetricsBatchCompleted(MposError mposError) {
                        mResourceHandler.setMetricsSubmissionOngoing(false);
                    }
                });
        workflow.start();
    }

    /**
     * Deletes stored transactions and, only if that succeeds, clears the remaining storages; the
     * caller's listener receives null on success or the storage error on failure.
     */
    public void deleteStoredTransactions(final ResultCallback<Void> listener) {
        mStorageManager.getTransactionStorage().deleteAllTransactions(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                mStorageManager.clearStorages();
                listener.onSuccess(null);
            }

            @Override
            public void onFailure(MposError mposError) {
                listener.onFailure(mposError);
            }

        });

    }

    /**
     * Deletes the stored offline configuration and, on success, invalidates the in-memory one so
     * it matches the emptied storage.
     */
    public void deleteStoredConfigurations(final ResultCallback<Void> listener) {
        mStorageManager.getConfigurationStorage().deleteConfiguration(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                mOfflineConfiguration.invalidate();

                listener.onSuccess(null);
            }

            @Override
            public void onFailure(MposError mposError) {
                listener.onFailure(mposError);
            }
        });
    }

    public void onUncaughtExceptionThrown() {
        // not used in default implementation
    }

    public void setWorkflowFactory(WorkflowFactory workflowFactory) {
        this.mWorkflowFactory = workflowFactory;
    }

    /**
     * Restores the accessory's idle screen after a transaction; a null or disconnected accessory
     * is skipped with a warning. With a card still present, the idle screen is deferred until the
     * card is removed. Otherwise the deferral flag is cleared and the idle screen is scheduled
     * through the display module's timeout.
     */
    private void displayIdleScreenConditionalOrWaitForCardRemoval(PaymentAccessory paymentAccessory) {
        if (paymentAccessory == null || !AccessoryConnectionState.CONNECTED.equals(paymentAccessory.getConnectionState())) {
            Log.w(TAG, "Trying to show an idle screen on a disconnected accessory. Ignored.");
            return;
        }

        if (paymentAccessory.isCardPresent()) {
            Log.t(TAG, "setting idle screen timer to fire after removal");

            paymentAccessory.showIdleScreenTimerAfterCardRemoval(true);
        }
        else {
            Log.t(TAG, "setting idle screen timer to fire now");

            paymentAccessory.showIdleScreenTimerAfterCardRemoval(false);
            paymentAccessory.getDisplayModule().displayIdleScreenAfterTimeout();
        }
    }

    @Override
    public ProviderOptions getProviderOptions() {
        return mProviderOptions;
    }

    /**
     * Returns the current handler; hardReset replaces it with a new instance.
     */
    public ResourceHandler getResourceHandler() {
        return mResourceHandler;
    }

    @Override
    public void hardReset() {
        super.hardReset();

        HardResetter.cancelConnectingToAccessories(mConnectingToAccessories);
        HardResetter.resetAndDisconnectAccessories(mResourceHandler, mAccessories);

        mResourceHandler = new ResourceHandler();
        mAccessories.clear();
        mConnectingToAccessories.clear();
        mOnlineConfiguration.invalidate();
        mOfflineConfiguration.invalidate();
        mWhitelistCache.invalidate();
    }

    /**
     * Ignored outside debug builds, as reported by the toolkit passed to the most recent
     * constructor.
     */
    public static void setProviderLocalConfiguration(ProviderLocalConfiguration config) {
        if (!debugBuild) {
            return;
        }

        providerLocalConfiguration = config;
    }

    /**
     * Each call returns a new instance built from the stored configuration, not the stored object
     * itself.
     */
    public static ProviderLocalConfiguration getProviderLocalConfiguration() {
        return new ProviderLocalConfiguration(providerLocalConfiguration);
    }

    /**
     * OFFLINE mode uses the offline processor; ONLINE and any other mode use the online one.
     */
    private TransactionOperations getTransactionProcessor(Transaction transaction) {
        switch (transaction.getMode()) {
            case ONLINE:
                return mTransactionProcessor;
            case OFFLINE:
                return mOfflineTransactionProcessor;
            default:
                return mTransactionProcessor;
        }
    }

    /**
     * Same selection as getTransactionProcessor, applied to the accessory processors.
     */
    private PaymentOperations getAccessoryProcessor(Transaction transaction) {
        switch (transaction.getMode()) {
            case ONLINE:
                return mAccessoryProcessor;
            case OFFLINE:
                return mOfflineAccessoryProcessor;
            default:
                return mAccessoryProcessor;
        }
    }

    /**
     * Returns the current field, which synchronizeConfiguration may have replaced since
     * construction.
     */
    public Configuration getOfflineConfiguration() {
        return mOfflineConfiguration;
    }

    public Configuration getOnlineConfiguration() {
        return mOnlineConfiguration;
    }

    /**
     * The cache shared with the online processors and the update workflow; setProviderOptions and
     * hardReset invalidate it in place.
     */
    public WhitelistCache getWhitelistCache() {
        return mWhitelistCache;
    }

    /**
     * Reads through the current storage manager, which setProviderOptions can replace, so the
     * result shouldn't be cached across option changes.
     */
    public ConfigurationStorage getConfigurationStorage() {
        return mStorageManager.getConfigurationStorage();
    }
}
