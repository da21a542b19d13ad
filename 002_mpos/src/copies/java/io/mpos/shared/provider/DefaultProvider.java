package io.mpos.shared.provider;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.transactions.helper.AbortReasonHandler;
import io.mpos.logging.RemoteLoggingManager;
import io.mpos.accessory.callback.StringResultCallback;
import io.mpos.accessory.callback.TransactionCallback;
import io.mpos.accessory.callback.TransactionFailureCallback;
import io.mpos.accessory.callback.TransactionIdCallback;
import io.mpos.accessory.callback.TransactionListCallback;
import io.mpos.accessory.callback.TransactionResultCallback;
import io.mpos.accessory.callback.TransactionStringCallback;
import io.mpos.accessory.callback.WhitelistAccessoriesCallback;
import io.mpos.workflow.AccessoryWorkflow;
import io.mpos.workflow.Workflow;
import io.mpos.workflow.WorkflowFactory;
import io.mpos.accessory.update.AccessoryInformationRequest;
import io.mpos.accessory.update.AccessoryUpdateCheckWorkflow;
import io.mpos.accessory.update.AccessoryUpdateWorkflow;
import io.mpos.accessory.update.AuthenticationWorkflow;
import io.mpos.payment.callbacks.ResultCallback;
import io.mpos.workflows.transaction.TransactionWorkflow;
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
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryBatteryStateChangedBusEvent;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.HardResetter;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.DefaultTransactionActionResponseDataFactory;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Fields such as mAccessoryProcessor, mTransactionProcessor, mTransactionQueryProcessor,
 * mInternalEventQueue, mAccessories, mServiceConfig, mPlatformToolkit, mSupportedActions,
 * mProviderMode and sLocale are not declared here and come from AbstractProvider or its ancestors;
 * this class assigns the processors, mode and supported actions and reads the rest.
 */
public class DefaultProvider extends AbstractProvider {

    /**
     * Tag passed to every Log call in this class.
     */
    private final String TAG = "DefaultProvider";

    /**
     * Current options; read by the processor factories and by each new RemoteLoggingManager, and
     * swapped wholesale by setProviderOptions, which then rebuilds the processors so none keeps
     * the old options.
     */
    private ProviderOptions mProviderOptions;

    /**
     * The three factories are created once in the constructor; neither setProviderOptions nor
     * hardReset replaces them, so they outlive option changes and resets.
     */
    private PaymentDetailsFactory mPaymentDetailsFactory;

    private TransactionActionSupportFactory mTransactionActionSupportFactory;

    private TransactionActionResponseFactory mTransactionActionResponseDataFactory;

    /**
     * Source of the update-check, update, authentication and information workflows;
     * setWorkflowFactory can swap it, which affects only workflows created afterwards.
     */
    private WorkflowFactory mWorkflowFactory;

    /**
     * Bookkeeping for connected accessories, attached workflows and attached transactions that
     * every busy check consults; hardReset replaces it with a fresh instance after disconnecting.
     */
    private ResourceHandler mResourceHandler;

    /**
     * Process-wide Profiler singleton; the constructor binds it to this provider. Begin and end
     * calls are paired by the category they pass, so a measurement opened in one method can be
     * closed in another, e.g. ACCESSORY_UPDATE opened in updateAccessory and closed in
     * updateAccessoryAfterAuthentication.
     */
    private Profiler mProfiler = Profiler.getInstance();
    /**
     * Static and therefore shared by every DefaultProvider instance; readers receive a copy
     * through getProviderLocalConfiguration and writes go through setProviderLocalConfiguration.
     */
    private static ProviderLocalConfiguration providerLocalConfiguration = new ProviderLocalConfiguration();

    // Provider Local Configuration is only allowed in debug builds.
    private static boolean debugBuild=false;

    /**
     * Active remote logging session or null; setupRemoteLogging replaces it and cleanupLogger
     * stops and clears it, so at most one manager runs per provider.
     */
    private RemoteLoggingManager mRemoteLoggingManager;

    /**
     * Contains the accessories that are currently being connected.
     */
    protected Set<Accessory> mConnectingToAccessories = Collections.synchronizedSet(new HashSet<Accessory>());

    /**
     * Options are stored before the processors are built because ProviderHelper receives
     * mProviderOptions; the processors also read mPlatformToolkit and mServiceConfig, which are
     * used only after super(platformToolkit) has run.
     */
    public DefaultProvider(PlatformToolkit platformToolkit, ProviderOptions providerOptions) {
        super(platformToolkit);
        Log.i(TAG, "Created Provider using: " + providerOptions.getProviderMode());
        // Updates the static flag for the whole class, not just for this instance.
        debugBuild = platformToolkit.isDebugBuild();

        mProviderOptions = providerOptions;
        mSupportedActions = providerOptions.getSupportedActions();
        mProviderMode = providerOptions.getProviderMode();

        mPaymentDetailsFactory = new DefaultPaymentDetailsFactory();
        mTransactionActionResponseDataFactory = new DefaultTransactionActionResponseDataFactory();
        mTransactionActionSupportFactory = new DefaultTransactionActionSupportFactory();

        // The handler gets a back-reference to this provider; hardReset repeats the same
        // construction.
        mResourceHandler = new ResourceHandler(this);
        mWorkflowFactory = new WorkflowFactory();

        // The three processors are built from the same device information, service configuration,
        // provider and options; setProviderOptions repeats exactly these calls so a change of
        // options reaches all three.
        mAccessoryProcessor = ProviderHelper.createAccessoryProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);
        mTransactionProcessor = ProviderHelper.createTransactionProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);
        mTransactionQueryProcessor = ProviderHelper.createTransactionQueryProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);

        // Binds the shared Profiler to this provider and marks measurements as provider-triggered;
        // resetFromTriggerSource and persistFromTriggerSource calls throughout the class use this
        // same PROVIDER source.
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
     * Swaps the options at runtime. The resource handler is told first, then the processors are
     * rebuilt against the new options, and finally the remote logging session is stopped because
     * its RemoteLoggingManager was created with the previous options; a later register or session
     * lookup can start a new one.
     */
    @Override
    public void setProviderOptions(ProviderOptions providerOptions) {
        Log.i(TAG, "Changing provider options");

        mProviderOptions = providerOptions;
        mSupportedActions = mProviderOptions.getSupportedActions();
        mProviderMode = providerOptions.getProviderMode();

        mResourceHandler.invalidateBecauseProviderOptionsChanged();

        mAccessoryProcessor = ProviderHelper.createAccessoryProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);
        mTransactionProcessor = ProviderHelper.createTransactionProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);
        mTransactionQueryProcessor = ProviderHelper.createTransactionQueryProcessor(mPlatformToolkit.getDeviceInformation(), mServiceConfig, this, mProviderOptions);

        cleanupLogger();
    }

    /**
     * Returns the accessory object at once, before it is connected; the result arrives later
     * through onAccessoryConnectSuccess or onAccessoryConnectFailure. The toolkit's accessory is
     * cast to AbstractAccessory, so the toolkit must produce that type, and the provider is set on
     * it before the connect is scheduled.
     */
    @Override
    public Accessory connectToAccessory(AccessoryParameters accessoryParameters) {
        Log.t(TAG, "connectToAccessory(...) with accessoryParameters=" + accessoryParameters);

        Log.t(TAG, "Create communication module...");

        Log.t(TAG, "Create accessory...");

        final AbstractAccessory accessory = (AbstractAccessory) mPlatformToolkit.createAccessory(accessoryParameters);
        accessory.setProvider(this);

        // Clears earlier provider-triggered profiling data so the connect measurement starts a
        // fresh record; the failure path persists it, while the success path does not persist it
        // here.
        mProfiler.resetFromTriggerSource(Profiler.TriggerSource.PROVIDER);
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_CONNECT, "connecting to accessory '" + accessoryParameters.getAccessoryFamily().name() + "'");

        // The connect itself runs on a Bolts background thread, so the caller is not blocked while
        // the link is set up.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                Log.t(TAG, "Connect to accessory...");
                // Recorded as connecting before connect is called so hardReset can cancel it while
                // the link is being set up; the success, failure and faulted-task paths each
                // remove it again.
                mConnectingToAccessories.add(accessory);
                accessory.connect(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object object) {
                        mProfiler.endMeasurement(Profiler.Category.ACCESSORY_CONNECT, "connection established to accessory");
                        // On success the accessory leaves the connecting set and is registered
                        // with both the resource handler and the provider's accessory list before
                        // the event fires, so a listener reacting to the event already sees it as
                        // connected.
                        mProfiler.setAccessory(accessory);
                        mConnectingToAccessories.remove(accessory);
                        mResourceHandler.addConnectedAccessory(accessory);
                        addAccessory(accessory);
                        mInternalEventQueue.onAccessoryConnectSuccess(accessory);
                    }

                    @Override
                    public void onFailure(MposError e) {
                        // On failure it is removed from the connecting set, the resource handler
                        // and the accessory list alike, and the profiling data is persisted before
                        // the failure event is delivered.
                        mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_CONNECT, e.toString());
                        mConnectingToAccessories.remove(accessory);
                        mResourceHandler.removeConnectedAccessory(accessory);
                        removeAccessory(accessory);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                        mInternalEventQueue.onAccessoryConnectFailure(e);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    mConnectingToAccessories.remove(accessory);
                    mInternalEventQueue.onAccessoryConnectFailure(new DefaultMposError(task.getError()));
                }

                return null;
            }
        });

        return accessory;
    }

    /**
     * A null accessory is logged and ignored without any event. Otherwise the busy check and the
     * disconnect both run on a background thread, so the check reflects the state when the task
     * runs, not when the method was called.
     */
    @Override
    public void disconnectFromAccessory(final Accessory accessory) {
        if (accessory == null) {
            Log.w(TAG, "Can't disconnect from given accessory, it's null!");
            return;
        }
        // If the accessory is not an AbstractAccessory, the cast inside call() throws and the
        // continuation reports that as onAccessoryDisconnectFailure.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // An accessory held by a workflow or a transaction is refused with ACCESSORY_BUSY
                // instead of being disconnected underneath that work.
                if (mResourceHandler.isAccessoryInWorkflow(accessory) || mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
                    mInternalEventQueue.onAccessoryDisconnectFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Provider#cancelConnectToAccessory accessory is busy."));
                    return null;
                }
                ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object object) {
                        // The resource handler and the accessory list are updated before the
                        // success event, so listeners already see the accessory gone.
                        mResourceHandler.removeConnectedAccessory(accessory);
                        removeAccessory(accessory);
                        mInternalEventQueue.onAccessoryDisconnectSuccess(accessory);
                    }

                    @Override
                    public void onFailure(MposError e) {
                        mInternalEventQueue.onAccessoryDisconnectFailure(accessory, e);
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

    /**
     * Stops a connection attempt that has not finished. Unlike disconnectFromAccessory, the checks
     * run synchronously on the caller's thread, and a null accessory is reported as a failure
     * event carrying a null accessory rather than only logged. The checks run in order: null,
     * wrong type, busy, already connected; the first match ends the call.
     */
    @Override
    public void cancelConnectToAccessory(final Accessory accessory) {
        Log.t(TAG, "cancelConnectToAccessory");

        if (accessory == null) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(null, new DefaultMposError(ErrorType.PARAMETER_INVALID, "Provider#cancelConnectToAccessory required an accessory"));
            return;
        }
        if (!(accessory instanceof AbstractAccessory)) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(ErrorType.PARAMETER_INVALID, "Provider#cancelConnectToAccessory requires an AbstractAccessory instance"));
            return;
        }
        if (mResourceHandler.isAccessoryInWorkflow(accessory) || mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Provider#cancelConnectToAccessory accessory is busy."));
            return;
        }
        // A connected accessory is not cancelled here; it has to go through
        // disconnectFromAccessory, which also updates the resource handler and accessory list.
        if (accessory.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Provider#cancelConnectToAccessory accessory is already connected."));
            return;
        }

        // An in-progress connect is torn down with disconnect. A listener-reported failure leaves
        // the accessory in the connecting set, while success and a faulted task remove it.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object object) {
                        mConnectingToAccessories.remove(accessory);
                        mInternalEventQueue.onAccessoryCancelConnectSuccess(accessory);
                    }

                    @Override
                    public void onFailure(MposError e) {
                        mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, e);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    mConnectingToAccessories.remove(accessory);
                    mInternalEventQueue.onAccessoryCancelConnectFailure(accessory, new DefaultMposError(task.getError()));
                }

                return null;
            }
        });
    }

    @Override
    public void checkUpdateRequirementForAccessory(Accessory accessory) {
        internalCheckUpdateRequirementForAccessory(accessory);
    }

    /**
     * Reports ACCESSORY_BUSY through onAccessoryUpdateFailure when a transaction uses the
     * accessory; an accessory held only by another workflow is not checked here. The cast below
     * runs on the caller's thread and needs an AbstractPaymentAccessory.
     */
    private void internalCheckUpdateRequirementForAccessory(final Accessory accessory) {
        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            mInternalEventQueue.onAccessoryUpdateFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_BUSY));
            return;
        }

        final AccessoryUpdateCheckWorkflow workflow = mWorkflowFactory.createAccessoryUpdateCheckWorkflow(
                this,
                (AbstractPaymentAccessory) accessory
        );

        // Attached before start so that disconnect, state refresh and transaction start see the
        // accessory as busy; both check outcomes detach it again before reporting.
        mResourceHandler.attachWorkflow(workflow, accessory);

        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_UPDATE_CHECK, "starting update check for accessory");
        // Only the two check callbacks act; the update callbacks are left empty on this path.
        workflow.start(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {

            }

            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError e) {

            }

            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {
                // The measurement message records the requirement status and components returned,
                // then the workflow is released before the success event.
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_UPDATE_CHECK, "completed check for accessory with status '" + accessoryUpdateRequirement.getUpdateRequirementStatus() + "', components '" + accessoryUpdateRequirement.getUpdateRequirementComponents() + "'");
                mResourceHandler.detachWorkflow(workflow, accessory);
                mInternalEventQueue.onAccessoryCheckUpdateSuccess(accessory, accessoryUpdateRequirement);
            }

            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError e) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE_CHECK, e.toString());
                mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                mResourceHandler.detachWorkflow(workflow, accessory);
                mInternalEventQueue.onAccessoryCheckUpdateFailure(accessory, e);
            }
        });
    }

    /**
     * Opens the ACCESSORY_UPDATE measurement before anything else so that each reported outcome
     * can close it: the busy exit here, an authentication failure in authenticateBeforeUpdate, or
     * the update result in updateAccessoryAfterAuthentication.
     */
    @Override
    public void updateAccessory(final Accessory accessory) {

        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_UPDATE, "starting accessory update");
        if (mResourceHandler.isAccessoryUsedForTransaction(accessory)) {
            MposError error = new DefaultMposError(ErrorType.ACCESSORY_BUSY);
            mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, error.toString());
            mInternalEventQueue.onAccessoryUpdateFailure(accessory, error);
            return;
        }

        // Accessories listing AUTHENTICATE_BEFORE_UPDATE in their requirements go through an
        // authentication workflow first; the instanceof test guards the cast, so other accessory
        // types go straight to the update path.
        if (accessory instanceof AbstractPaymentAccessory &&
                (((AbstractPaymentAccessory) accessory).getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AUTHENTICATE_BEFORE_UPDATE))) {

            authenticateBeforeUpdate(accessory);

        } else {

            updateAccessoryAfterAuthentication(accessory);

        }
    }

    /**
     * Runs on the caller's thread with no background task. A non-payment accessory is rejected by
     * throwing MposRuntimeException to the caller rather than by an event. On success the returned
     * whitelist is stored in the resource handler before the success event.
     */
    @Override
    public void provisionAccessory(final Accessory accessory) {
        mProfiler.beginMeasurement(Profiler.Category.ACCESSORY_PROVISION, "starting accessory provision");
        if(!(accessory instanceof PaymentAccessory)) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Only possible to provision a payment accessory."));
        }
        mAccessoryProcessor.provisionAccessory((PaymentAccessory)accessory, new WhitelistAccessoriesCallback() {
            @Override
            public void success(PaymentAccessory paymentAccessory, Set<WhitelistAccessory> whitelistAccessories) {
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_PROVISION, "completed accessory provision with success");
                mResourceHandler.updateWhitelist(whitelistAccessories);
                mInternalEventQueue.onAccessoryProvisionSuccess(paymentAccessory);
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, MposError e) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_PROVISION, e.toString());
                mInternalEventQueue.onAccessoryProvisionFailure(paymentAccessory, e);
            }
        });
    }

    /**
     * Refreshes the accessory's information and publishes its battery state. Each refusal here
     * (null, held by a workflow, used by a transaction) is only logged, and no event is sent. The
     * checks run on the caller's thread; the workflow is created and attached on a background
     * thread.
     */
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
            public Void call() {
                // createTertiaryWorkflow supplies the information request workflow; the accessory
                // must be an AbstractPaymentAccessory for the cast.
                final AccessoryInformationRequest workflow = mWorkflowFactory.createTertiaryWorkflow(
                        DefaultProvider.this,
                        (AbstractPaymentAccessory) accessory
                );

                mResourceHandler.attachWorkflow(workflow, accessory);

                workflow.requestInformation(new GenericOperationSuccessFailureListener<AccessoryWorkflow, Accessory>() {
                    @Override
                    public void onOperationSuccess(AccessoryWorkflow accessoryWorkflow, Accessory resultParams) {
                        // The battery state and level are read from the accessory after the
                        // request has finished and are posted on the event bus instead of the
                        // internal event queue.
                        BusProvider.getInstance().post(
                                new AccessoryBatteryStateChangedBusEvent(
                                        accessory,
                                        accessory.getBatteryState(),
                                        accessory.getBatteryLevel()
                                ));

                        // Detaches using the accessory handed back by the workflow, while the
                        // failure branch uses the captured one.
                        mResourceHandler.detachWorkflow(accessoryWorkflow, resultParams);
                    }

                    @Override
                    public void onOperationFailure(AccessoryWorkflow accessoryWorkflow, MposError mposError) {
                        Log.w(TAG, "Can't update the state of the given accessory error=" + mposError);
                        mResourceHandler.detachWorkflow(accessoryWorkflow, accessory);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Package-private first step of updateAccessory for accessories that require authentication.
     * On success the authentication workflow is detached before updateAccessoryAfterAuthentication
     * attaches the update workflow, so this path does not hold both at once. On failure it closes
     * the ACCESSORY_UPDATE measurement opened by updateAccessory and reports
     * onAccessoryUpdateFailure.
     */
    void authenticateBeforeUpdate(final Accessory accessory) {
        Log.t(TAG, "start authentication");
        final AuthenticationWorkflow workflow = mWorkflowFactory.createAuthenticationWorkflow(
                this,
                (AbstractPaymentAccessory) accessory
        );

        mResourceHandler.attachWorkflow(workflow, accessory);
        workflow.start(new GenericOperationSuccessFailureListener<AccessoryWorkflow, Void>() {
            @Override
            public void onOperationSuccess(AccessoryWorkflow accessoryWorkflow, Void resultParams) {
                mResourceHandler.detachWorkflow(accessoryWorkflow, accessory);
                updateAccessoryAfterAuthentication(accessory);
            }

            @Override
            public void onOperationFailure(AccessoryWorkflow accessoryWorkflow, MposError mposError) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, mposError.toString());
                mResourceHandler.detachWorkflow(accessoryWorkflow, accessory);
                mInternalEventQueue.onAccessoryUpdateFailure(accessory, mposError);
            }
        });
    }

    /**
     * Second step of updateAccessory, also reached directly when no authentication is required.
     * createSecondaryWorkflow supplies the update workflow; its success or failure closes the
     * ACCESSORY_UPDATE measurement opened in updateAccessory, and the two check callbacks are left
     * empty.
     */
    void updateAccessoryAfterAuthentication(final Accessory accessory) {
        Log.t(TAG, "authentication successful, starting update");

        final AccessoryUpdateWorkflow workflow = mWorkflowFactory.createSecondaryWorkflow(
                this,
                (AbstractPaymentAccessory) accessory
        );

        mResourceHandler.attachWorkflow(workflow, accessory);
        workflow.startUpdate(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {
                mProfiler.endMeasurement(Profiler.Category.ACCESSORY_UPDATE, "accessory updated");
                // The accessory parameter here shadows the outer one, so the accessory reported by
                // the workflow is what gets detached and reported.
                mResourceHandler.detachWorkflow(workflow, accessory);
                mInternalEventQueue.onAccessoryUpdateSuccess(accessory);
            }

            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError e) {
                mProfiler.endMeasurementWithError(Profiler.Category.ACCESSORY_UPDATE, e.toString());
                mResourceHandler.detachWorkflow(workflow, accessory);
                mInternalEventQueue.onAccessoryUpdateFailure(accessory, e);
            }

            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {

            }

            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError e) {

            }
        });
    }

    /**
     * Registration runs in the background and reports through onTransactionRegisterSuccess or
     * onTransactionRegisterFailure. On success the profiler is tied to the new transaction and a
     * remote logging session is started with the session id the processor supplies.
     */
    @Override
    public void registerTransaction(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REGISTRATION, "registering transaction");
                mTransactionProcessor.registerTransaction(transactionParameters, new TransactionStringCallback() {
                    @Override
                    public void success(Transaction transaction, String sessionId) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REGISTRATION, "registered transaction with id '" + transaction.getIdentifier() + "', session '" + transaction.getSessionIdentifier() + "'");
                        mProfiler.setTransaction(transaction);
                        // A null sessionId leaves remote logging off; an earlier session is
                        // stopped either way.
                        setupRemoteLogging(sessionId, transaction.getIdentifier());
                        mInternalEventQueue.onTransactionRegisterSuccess(transaction);
                    }

                    @Override
                    public void failure(MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REGISTRATION, error.toString());
                        mInternalEventQueue.onTransactionRegisterFailure(error);
                        // On failure the event is delivered before the profiling data is
                        // persisted, the reverse of the connect failure path.
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REGISTRATION, error.toString());
                    mInternalEventQueue.onTransactionRegisterFailure(error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Replaces the current remote logging session: the previous manager is stopped first, and a
     * new one is started only when a session id exists. Example: a register returning a null
     * session id after an earlier lookup that had one ends with mRemoteLoggingManager null.
     */
    private void setupRemoteLogging(String remoteLoggingSessionId, String transactionId) {
        cleanupLogger();
        if (remoteLoggingSessionId == null) {
            return; //no remote logging session
        }
        mRemoteLoggingManager = new RemoteLoggingManager(remoteLoggingSessionId, transactionId, mPlatformToolkit.getDeviceInformation(), mProviderOptions);
        mRemoteLoggingManager.start();
    }

    /**
     * A second call finds the field null and does nothing; setProviderOptions and
     * setupRemoteLogging both call it.
     */
    private void cleanupLogger() {
        if (mRemoteLoggingManager != null) {
            mRemoteLoggingManager.stop();
            mRemoteLoggingManager = null;
        }
    }

    /**
     * The identifier is validated on the caller's thread, before the task is scheduled. The lookup
     * goes to the transaction processor and, on success, starts remote logging with the returned
     * session id, which the transaction-identifier lookup does not do.
     */
    @Override
    public void lookupTransactionWithSessionIdentifier(final String identifier) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(identifier), Arrays.asList("identifier"));

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction lookup with session identifier '" + identifier + "'");
                mTransactionProcessor.lookupTransactionWithSessionIdentifier(identifier, new TransactionIdCallback() {

                    public void success(String remoteTransactionId, Transaction transaction, String sessionId) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction with session identifier found, transaction identifier '" + transaction.getIdentifier() + "'");
                        mProfiler.setTransaction(transaction);
                        setupRemoteLogging(sessionId, transaction.getIdentifier());
                        mInternalEventQueue.onTransactionLookupWithSessionIdentifierSuccess(remoteTransactionId, transaction);
                    }

                    public void failure(String remoteTransactionId, MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                        mInternalEventQueue.onTransactionLookupWithSessionIdentifierFailure(remoteTransactionId, error);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                    // A faulted task has no remote transaction id, so the requested identifier is
                    // passed in its place.
                    mInternalEventQueue.onTransactionLookupWithSessionIdentifierFailure(identifier, error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Same shape as the session lookup but served by the query processor with the current locale;
     * success sets the profiler's transaction but starts no remote logging.
     */
    @Override
    public void lookupTransactionWithTransactionIdentifier(final String identifier) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(identifier), Arrays.asList("identifier"));

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction lookup with transaction identifier '" + identifier + "'");
                mTransactionQueryProcessor.lookupTransactionWithTransactionIdentifier(identifier, getLocale(), new TransactionIdCallback() {
                    @Override
                    public void success(String remoteTransactionId, Transaction transaction, String sessionId) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction with transaction identifier found, transaction identifier '" + transaction.getIdentifier() + "'");
                        mProfiler.setTransaction(transaction);
                        mInternalEventQueue.onTransactionLookupWithTransactionIdentifierSuccess(remoteTransactionId, transaction);
                    }

                    @Override
                    public void failure(String remoteTransactionId, MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                        mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(remoteTransactionId, error);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                    mInternalEventQueue.onTransactionLookupWithTransactionIdentifierFailure(identifier, error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Returns at once; the whole start chain begins on a background thread. An exception thrown
     * before the chain hands off to a callback surfaces in the continuation and is reported
     * through returnTransactionFailure.
     */
    @Override
    public void startTransaction(final Transaction transaction, final Accessory accessory) {

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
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
     * Public precondition stage of the start chain. TRANSACTION_PROCESSING is opened first so that
     * each early exit, which goes through returnTransactionFailure, closes it. The accessory must
     * be a PaymentAccessory, not held by a workflow, not used by a transaction, and accepted by
     * canTransaction; a non-payment accessory fails with ACCESSORY_ERROR and the other refusals
     * with ACCESSORY_BUSY.
     */
    public void startTransaction_queued(Transaction transaction, Accessory accessory) {

        Log.i(TAG, "checking transaction preconditions");

        mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "starting processing transaction");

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

        // The transaction is attached to the accessory first so later busy checks see it in use;
        // then the accessory and provider are set on the transaction, which the update check and
        // updateTransactionWorkflows read through getAccessory().
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        mResourceHandler.attachTransaction(transaction, accessory);
        defaultTransaction.setAccessory((AbstractPaymentAccessory) accessory);
        defaultTransaction.setProvider(this);
        // Disarms the idle-screen-after-card-removal timer while the transaction runs;
        // returnTransactionSuccess and returnTransactionFailure decide again through
        // displayIdleScreenConditionalOrWaitForCardRemoval.
        defaultTransaction.getAccessory().showIdleScreenTimerAfterCardRemoval(false);
        startTransaction_checkUpdateRequirementsAndWhitelist(defaultTransaction);
    }

    /**
     * Runs an update check before any card work. While the check workflow is attached, the
     * accessory is held by both the transaction and the workflow; each check outcome detaches the
     * workflow first, so only the transaction remains attached when card resolution starts.
     */
    private void startTransaction_checkUpdateRequirementsAndWhitelist(final DefaultTransaction transaction) {
        Log.i(TAG, "checking update requirement");

        final AbstractPaymentAccessory accessory = transaction.getAccessory();

        final AccessoryUpdateCheckWorkflow workflow = mWorkflowFactory.createAccessoryUpdateCheckWorkflow(
                this,
                accessory
        );

        mResourceHandler.attachWorkflow(workflow, accessory);

        workflow.start(new AccessoryUpdateListener() {
            @Override
            public void onAccessoryUpdateSuccess(Accessory accessory) {
            }

            @Override
            public void onAccessoryUpdateFailure(Accessory accessory, MposError e) {
            }

            @Override
            public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {
                mResourceHandler.detachWorkflow(workflow, accessory);
                // A null requirement is treated as a bad server answer and fails the transaction
                // with SERVER_INVALID_RESPONSE.
                if (accessoryUpdateRequirement == null) {
                    Log.w(TAG, "accessory update did not produce the desired result: (null) update requirement");
                    returnTransactionFailure(transaction, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                    return;
                }

                // Only UPDATE_AVAILABLE_AND_REQUIRED blocks the transaction, with
                // ACCESSORY_REQUIRES_UPDATE; any other status lets it continue to card resolution.
                if (accessoryUpdateRequirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED) {
                    Log.w(TAG, "accessory did not pass update check");
                    returnTransactionFailure(transaction, new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE));
                    return;
                }
                Log.i(TAG, "accessory passed all update checks");
                startTransaction_resolveCard(transaction);
            }

            @Override
            public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError e) {
                Log.w(TAG, "accessor update check failed, either not on whitelist or server not reachable");
                mResourceHandler.detachWorkflow(workflow, accessory);
                // The check's own error is passed through unchanged as the transaction failure.
                returnTransactionFailure(transaction, e);
            }
        });
    }

    /**
     * Builds the transaction workflow and registers it as both the interaction workflow and the
     * abort workflow before starting it, so continueTransaction and abortTransaction can reach it
     * as soon as the workflow asks for an action.
     */
    private void startTransaction_resolveCard(final DefaultTransaction transaction) {
        Log.i(TAG, "resolving card");
        TransactionWorkflow transactionWorkflow = ProviderHelper.createTransactionWorkflow(this);
        updateTransactionWorkflows(transaction, transactionWorkflow, transactionWorkflow);

        transactionWorkflow.start(transaction, new TransactionListener() {
            @Override
            public void onTransactionApproved(Transaction transaction) {
                returnTransactionSuccess(transaction);
            }

            @Override
            public void onTransactionDeclined(Transaction transaction) {
                // returnTransactionFailure picks the event from the transaction's status and reads
                // the error only when the status is neither DECLINED nor ABORTED.
                returnTransactionFailure(transaction, null);
            }

            @Override
            public void onTransactionAborted(Transaction transaction) {
                returnTransactionFailure(transaction, null);
            }

            @Override
            public void onTransactionFailure(Transaction transaction, MposError error) {
                returnTransactionFailure(transaction, error);
            }

            @Override
            public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport transactionActionSupport) {
                // Opens the action-required measurement, which continueTransaction closes when the
                // caller answers.
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ACTION_REQUIRED, "action required for transaction processing '" + action.name() + "'");
                mInternalEventQueue.onTransactionActionRequired(transaction, action, transactionActionSupport);
            }

            // Abort outcomes are not taken from here; abortTransaction registers its own
            // completion listener on the abort workflow.
            @Override
            public void onTransactionAbortSuccess(Transaction transaction) {

            }

            @Override
            public void onTransactionAbortFailure(Transaction transaction, MposError error) {

            }
        });
    }


    /**
     * The idle screen step runs before clearTransaction because clearing sets the transaction's
     * accessory to null.
     */
    private void returnTransactionSuccess(Transaction transaction) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        displayIdleScreenConditionalOrWaitForCardRemoval(defaultTransaction.getAccessory());
        clearTransaction(defaultTransaction);
        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING, "transaction processing finished with status  '" + transaction.getStatus() + "'");
        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
        mInternalEventQueue.onTransactionApproved(transaction);
    }

    /**
     * Shared end point for refusals, declines, aborts and errors. Example: a transaction whose
     * status is ABORTED closes TRANSACTION_PROCESSING with the message "aborted" and fires
     * onTransactionAborted, ignoring the error argument; a transaction with any other non-DECLINED
     * status closes it with the error's text and fires onTransactionFailure.
     */
    private void returnTransactionFailure(Transaction transaction, MposError error) {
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
            mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING, error.toString());
            mInternalEventQueue.onTransactionFailure(transaction, error);
        }

        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
    }

    private void returnTransactionAbortSuccess(Transaction transaction) {
        mInternalEventQueue.onTransactionAbortSuccess(transaction);
    }

    private void returnTransactionAbortFailure(Transaction transaction, MposError error) {
        mInternalEventQueue.onTransactionAbortFailure(transaction, error);
    }

    /**
     * Releases a finished transaction. The accessory is read before the fields are cleared because
     * detachTransaction needs it, and canBeAborted is sampled before and after so a
     * TransactionStateChangedBusEvent is posted only when clearing changed it, e.g. true before
     * and false after.
     */
    private void clearTransaction(DefaultTransaction transaction) {
        boolean oldCanBeAborted = transaction.canBeAborted();

        AbstractPaymentAccessory accessory = transaction.getAccessory();
        transaction.setWorkflowInteraction(null);
        transaction.setWorkflowAbort(null);
        transaction.setAccessory(null);
        transaction.setProvider(null);
        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);

        mResourceHandler.detachTransaction(transaction, accessory);

        if (oldCanBeAborted != transaction.canBeAborted()) {
            BusProvider.getInstance().post(
                    new TransactionStateChangedBusEvent(
                            transaction,
                            transaction.getState(),
                            transaction.canBeAborted()
                    )
            );
        }
    }

    /**
     * Public setter for the transaction's interaction and abort workflows that also hands the
     * interaction workflow to the accessory, so transaction.getAccessory() must be non-null when
     * it is called. Like clearTransaction, it posts a state event only if canBeAborted changed,
     * such as false before and true after.
     */
    public void updateTransactionWorkflows(DefaultTransaction transaction, WorkflowInteraction workflowInteraction, Workflow workflowAbort) {
        boolean oldCanBeAborted = transaction.canBeAborted();

        transaction.setWorkflowInteraction(workflowInteraction);
        transaction.setWorkflowAbort(workflowAbort);
        transaction.getAccessory().setWorkflowInteraction(workflowInteraction);

        if (oldCanBeAborted != transaction.canBeAborted()) {
            BusProvider.getInstance().post(
                    new TransactionStateChangedBusEvent(
                            transaction,
                            transaction.getState(),
                            transaction.canBeAborted()
                    )
            );
        }
    }

    /**
     * Ends the action-required measurement first, even when the call is then refused. The guard
     * checks only that some transaction is ongoing, not this one. The answer is passed to the
     * transaction's interaction workflow on a background thread, and a null workflow or an
     * exception there is reported as a transaction failure through the continuation.
     */
    @Override
    public void continueTransaction(final Transaction transaction, final TransactionAction action, final TransactionActionResponse data) {

        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ACTION_REQUIRED, "action required completed");

        if (!mResourceHandler.isAnyTransactionOngoing()) {
            returnTransactionFailure(transaction, new DefaultMposError(new RuntimeException("there is no active transaction going on")));
            return;
        }

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                ((DefaultTransaction) transaction).getWorkflowInteraction().continueWithAction(action, data);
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
     * The one-argument form treats the abort as merchant-initiated.
     */
    @Override
    public void abortTransaction(Transaction transaction) {
        abortTransaction(transaction, AbortReason.MERCHANT_ABORTED);
    }

    /**
     * Chooses between three abort paths. A transaction that is initialized but not started gets
     * the reason applied and is aborted through the transaction processor; with no ongoing
     * transaction at all the call ends in returnTransactionFailure; for a running transaction only
     * MERCHANT_ABORTED is accepted, and the result comes from a completion listener on its abort
     * workflow.
     */
    @Override
    public void abortTransaction(final Transaction transaction, AbortReason abortReason) {
        if (isTransactionNotOngoingButInitialized(transaction)) {
            AbortReasonHandler.applyAbortReason(abortReason, (DefaultTransaction) transaction);
            abortInitializedTransaction(transaction);
            return;
        }

        if (!mResourceHandler.isAnyTransactionOngoing()) {
            returnTransactionFailure(transaction, new DefaultMposError(new RuntimeException("there is no active transaction going on")));
            return;
        }

        // Example: calling this with a reason other than MERCHANT_ABORTED on a running transaction
        // fires onTransactionAbortFailure with PARAMETER_INVALID and does nothing else to the
        // transaction.
        if (abortReason != AbortReason.MERCHANT_ABORTED) {
            returnTransactionAbortFailure(transaction, new DefaultMposError(ErrorType.PARAMETER_INVALID, "transaction already started, only AbortReason.MERCHANT_ABORTED allowed at this point"));
            return;
        }

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                final DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;

                // A running transaction without an abort workflow is ended through
                // returnTransactionFailure with TRANSACTION_INVALID rather than reported as an
                // abort failure.
                if (defaultTransaction.getWorkflowAbort() == null) {
                    returnTransactionFailure(transaction, new DefaultMposError(ErrorType.TRANSACTION_INVALID, "transaction has no abort workflow"));
                    return null;
                }
                Log.t(TAG, "starting abort: " + defaultTransaction.getWorkflowAbort());
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "starting merchant abort transaction");
                // The listener reports through the abort success and failure events and closes the
                // TRANSACTION_PROCESSING_ABORT measurement opened just above.
                defaultTransaction.getWorkflowAbort().setCompletionListener(new ResultCallback() {
                    @Override
                    public void success() {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "merchant abort completed");
                        returnTransactionAbortSuccess(defaultTransaction);
                    }

                    @Override
                    public void failure(MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, error.toString());
                        returnTransactionAbortFailure(transaction, error);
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
     * All three must hold: status INITIALIZED, no abort workflow set, and not ongoing in the
     * resource handler. The cast means the transaction must be a DefaultTransaction.
     */
    private boolean isTransactionNotOngoingButInitialized(Transaction transaction) {
        return transaction.getStatus() == TransactionStatus.INITIALIZED
                && ((DefaultTransaction) transaction).getWorkflowAbort() == null
                && !mResourceHandler.isOngoing(transaction);
    }

    /**
     * Aborts through the transaction processor with the current locale; the outcome goes out as an
     * abort success or failure event, and no accessory or resource handler entry is involved.
     */
    private void abortInitializedTransaction(Transaction transaction) {
        mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "starting merchant abort transaction");
        mTransactionProcessor.abortTransaction(transaction, getLocale(), new TransactionFailureCallback() {
            @Override
            public void success(Transaction transaction) {
                mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "merchant abort completed");
                returnTransactionAbortSuccess(transaction);
            }

            @Override
            public void failure(Transaction transaction, MposError error) {
                mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, error.toString());
                returnTransactionAbortFailure(transaction, error);
            }
        });
    }

    /**
     * Refunds without an accessory. A successful call is sorted by the returned status: APPROVED
     * fires onRefundTransactionApproved, DECLINED fires onRefundTransactionDeclined, and any other
     * status fires onRefundTransactionFailure with a null error and the transaction. A processor
     * failure passes the error and a null transaction instead.
     */
    @Override
    public void refundTransactionWithoutCard(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund without card, referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");
                mTransactionProcessor.refundTransactionWithoutCard(transactionParameters, getLocale(), new TransactionResultCallback() {

                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "transaction refund without card completed, transaction identifier '" + transaction.getIdentifier() + "'");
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
                    MposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, error.toString());
                    mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Unlike refundTransactionWithoutCard, a successful result fires onRefundTransactionApproved
     * without inspecting the transaction's status.
     */
    @Override
    public void refundTransaction(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund (v2.1 method), referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");
                mTransactionProcessor.refundTransaction(transactionParameters, getLocale(), new TransactionResultCallback() {
                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "transaction refund (v2.1 method), transaction identifier '" + transaction.getIdentifier() + "'");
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
                    MposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_REFUND, error.toString());
                    mInternalEventQueue.onRefundTransactionFailure(transactionParameters, error, null);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * Captures a referenced transaction in the background; success and failure both carry the
     * original parameters into their events, and profiling data is persisted after either.
     */
    @Override
    public void captureTransaction(final TransactionParameters transactionParameters) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_CAPTURE, "starting transaction capture, referenced transaction identifier '" + transactionParameters.getReferencedTransactionIdentifier() + "'");
                mTransactionProcessor.captureTransaction(transactionParameters, getLocale(), new TransactionCallback() {
                    @Override
                    public void success(Transaction transaction) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_CAPTURE, "transaction capture, transaction identifier '" + transaction.getIdentifier() + "'");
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
                    MposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_CAPTURE, error.toString());
                    mInternalEventQueue.onCaptureTransactionFailure(transactionParameters, error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }
                return null;
            }
        });
    }

    /**
     * When a transaction is running on the disconnected accessory, its abort workflow is started
     * directly, bypassing the checks in abortTransaction; with no running transaction or no abort
     * workflow nothing happens.
     */
    @Override
    public void internalReactToAccessoryDisconnect(AbstractAccessory accessory) {
        Log.d(TAG, "Got internal accessory disconnect trigger, now aborting transaction if ongoing");

        Transaction runningTransaction = mResourceHandler.getTransactionRunningOnAccessory(accessory);
        if (runningTransaction != null) {
            Workflow abortWorkflow = ((DefaultTransaction) runningTransaction).getWorkflowAbort();
            if (abortWorkflow != null) {
                abortWorkflow.start();
            }
        }
    }

    public void onUncaughtExceptionThrown() {
        // intentionally empty
    }

    /**
     * Validation happens inside internalSendCustomerReceiptForTransaction on the background
     * thread, so an exception from it reaches the continuation and becomes
     * onCustomerReceiptSendFailure rather than reaching the caller.
     */
    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, final String emailAddress) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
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
     * Only filterParameters is checked, on the caller's thread; offset and limit go to the query
     * processor as given. The query is profiled under TRANSACTION_LOOKUP, and both outcomes echo
     * the query arguments back in their events.
     */
    @Override
    public void queryTransactions(final FilterParameters filterParameters, final boolean includeReceipts, final int offset, final int limit) {
        ParameterValidator.checkNull(Arrays.<Object>asList(filterParameters), Arrays.asList("filterParameters"));
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "staring transaction query");
                mTransactionQueryProcessor.queryTransactions(filterParameters, includeReceipts, offset, limit, getLocale(), new TransactionListCallback() {
                    @Override
                    public void success(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, List<Transaction> transactions) {
                        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_LOOKUP, "transaction query completed with " + transactions.size() + " returned transactions");
                        mInternalEventQueue.onQueryTransactionsSuccess(filterParameters, includeReceipts, offset, limit, transactions);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }

                    @Override
                    public void failure(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, MposError error) {
                        mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                        mInternalEventQueue.onQueryTransactionsFailure(filterParameters, includeReceipts, offset, limit, error);
                        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                    }
                });
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    mProfiler.endMeasurementWithError(Profiler.Category.TRANSACTION_LOOKUP, error.toString());
                    mInternalEventQueue.onQueryTransactionsFailure(filterParameters, includeReceipts, offset, limit, error);
                    mProfiler.persistFromTriggerSource(Profiler.TriggerSource.PROVIDER);
                }

                return null;
            }
        });
    }

    /**
     * Resolves the locale from sLocale through LocalizationServer instead of getLocale(), then
     * asks the query processor to send the receipt; the string handed to the success and failure
     * events comes from the processor.
     */
    private void internalSendCustomerReceiptForTransaction(String transactionIdentifier, String emailAddress) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier, emailAddress), Arrays.asList("transactionIdentifier", "emailAddress"));

        Locale locale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(sLocale);

        mTransactionQueryProcessor.sendCustomerReceipt(transactionIdentifier, emailAddress, locale, new StringResultCallback() {
            @Override
            public void success(String s) {
                mInternalEventQueue.onCustomerReceiptSendSuccess(s);
            }

            @Override
            public void failure(String s, MposError error) {
                mInternalEventQueue.onCustomerReceiptSendFailure(s, error);
            }
        });
    }

    /**
     * Replaces the factory for workflows created from now on; workflows already started keep
     * running with what they were built from.
     */
    public void setWorkflowFactory(WorkflowFactory workflowFactory) {
        mWorkflowFactory = workflowFactory;
    }

    /**
     * Decides when the idle screen returns after a transaction. A null or not connected accessory
     * is skipped. With a card still inserted the timer is armed to fire on removal; without one
     * the timer is disarmed and the display module shows the idle screen after its timeout.
     */
    private void displayIdleScreenConditionalOrWaitForCardRemoval(PaymentAccessory accessory) {
        if (accessory == null || !AccessoryConnectionState.CONNECTED.equals(accessory.getConnectionState())) {
            Log.w(TAG, "Trying to show an idle screen on a disconnected accessory. Ignored.");
            return;
        }

        boolean cardPresent = accessory.isCardPresent();

        if (cardPresent) {
            Log.t(TAG, "setting idle screen timer to fire after removal");
            accessory.showIdleScreenTimerAfterCardRemoval(true);
        } else {
            Log.t(TAG, "setting idle screen timer to fire now");
            accessory.showIdleScreenTimerAfterCardRemoval(false);
            accessory.getDisplayModule().displayIdleScreenAfterTimeout();
        }
    }

    @Override
    public ProviderOptions getProviderOptions() {
        return mProviderOptions;
    }

    /**
     * hardReset replaces the handler, so a reference obtained before a reset points to the
     * discarded instance.
     */
    public ResourceHandler getResourceHandler() {
        return mResourceHandler;
    }


    /**
     * Order matters: pending connects are cancelled and accessories reset and disconnected using
     * the current handler, and only then is a new handler created and the accessory and connecting
     * collections emptied.
     */
    @Override
    public void hardReset() {
        super.hardReset();
        HardResetter.cancelConnectingToAccessories(mConnectingToAccessories);
        HardResetter.resetAndDisconnectAccessories(mResourceHandler, mAccessories);
        mResourceHandler = new ResourceHandler(this);
        mAccessories.clear();
        mConnectingToAccessories.clear();
    }

    /**
     * Customize provider behavior - only possible in debug mode
     * @param plc
     */
    public static void setProviderLocalConfiguration(ProviderLocalConfiguration plc) {
        // Returns silently unless the most recently created provider reported a debug build;
        // before any provider is created the flag is false.
        if (!debugBuild) {
            return;
        }

        // Stores the caller's object itself; getProviderLocalConfiguration copies from it, so
        // later changes the caller makes to plc show up in copies taken afterwards.
        providerLocalConfiguration = plc;
    }


    /**
     * Reading Provider Local Configuration - behaves like copy constructor
     * @return a copy of the local configuration object
     */
    public static ProviderLocalConfiguration getProviderLocalConfiguration() {
        // A new object is built on every call, so two callers never receive the same instance.
        return new ProviderLocalConfiguration(providerLocalConfiguration);
    }
}
