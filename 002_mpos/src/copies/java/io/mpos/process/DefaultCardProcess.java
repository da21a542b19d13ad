/*
 * Reads a card once through an accessory's card component as a chain of asynchronous callbacks.
 * start connects, a successful connect leads to an accessory update, a completed update leads to
 * the card read, and every outcome ends in disconnectAccessory or finish. Progress and outcome are
 * reported through a CardProcessNotifier, whose current state also decides whether requestAbort is
 * accepted. An abort request sets the aborted flag and cancels whichever step can be cancelled,
 * and each later step checks that flag before starting. finish ends the profiler measurement,
 * unregisters the provider listener added by the constructor and clears the tracker's card-process
 * flag that start set.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.CardParameters;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.cache.DisplayInformation;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.notify.CardProcessNotifier;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.helper.CardProcessingOptions;

/**
 * Also a provider component listener, so that display texts the provider pushes while the process
 * runs are reposted together with the current state.
 */
public class DefaultCardProcess implements ProviderComponentListener, CardProcess {

    private static final String TAG = "CardProcess";
    /**
     * Decides which accessory is connected and, through isKeepAlive, whether it is disconnected at
     * the end.
     */
    private final AccessoryParameters accessoryParameters;
    @SuppressWarnings("deprecation")
    private Provider mProvider;
    private DefaultAccessoryModule accessoryModule;
    private ProcessTracker processTracker;
    private EventDispatcher eventDispatcher;

    protected Profiler mProfiler = Profiler.getInstance();
    private Accessory accessory;
    private CardComponent cardComponent;
    private CardDetails cardDetails;
    private CardProcessNotifier detailsManager;
    /**
     * Set once by requestAbort and never cleared. connectToAccessory, updateAccessory and
     * readCard2 check it before doing work, so an abort that could not cancel the running step
     * still stops the chain at the next one.
     */
    private boolean aborted;
    /**
     * Handles kept only so that requestAbort can cancel a running connect or update; each is null
     * until its step starts.
     */
    private AccessoryProcess connectProcess;
    private AccessoryProcess updateProcess;

    public DefaultCardProcess(
            Provider provider,
            DefaultAccessoryModule accessoryModule,
            ProcessTracker processTracker,
            AccessoryParameters accessoryParameters,
            ReadCardProcessListener listener) {

        mProvider = provider;
        // A null provider throws IllegalStateException. A non-null one must be a DefaultProvider,
        // because the cast below and the one in isReadLoyaltyCardEnabled would otherwise throw
        // ClassCastException.
        if (mProvider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        // The event dispatcher is taken from the provider's platform toolkit
        EventDispatcher eventDispatcher = ((DefaultProvider) mProvider).getPlatformToolkit().getEventDispatcher();
        this.eventDispatcher = eventDispatcher;

        this.accessoryModule = accessoryModule;
        this.processTracker = processTracker;

        this.accessoryParameters = accessoryParameters;
        // The notifier gets this process, the caller's listener and the dispatcher, and every
        // state change below goes through it.
        detailsManager = new CardProcessNotifier(TAG, this, listener, eventDispatcher);
        // Registering here means display updates are received from construction on; cleanup
        // removes the listener again.
        registerListener();
    }

    public void start() {
        // Resets the profiler for this trigger source before the measurement that finish later
        // ends and persists.
        mProfiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        mProfiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_CARD_PROCESS, "starting reading card using DefaultCardProcess");
        // Set before any connect so the tracker sees the process as running; cleanup sets it back
        // to false on every path that reaches finish.
        processTracker.setCardProcessOngoing(true);

        connectIfNeeded();
    }

    private void connectIfNeeded() {
        // The connecting sub-state is published only when the module reports the accessory as not
        // yet connected, but connectToAccessory is called either way.
        if (!this.accessoryModule.isConnected(this.accessoryParameters)) {
            detailsManager.applyDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
        }
        connectToAccessory();
    }

    private void connectToAccessory() {
        // No accessory is connected yet, so an abort here finishes without a disconnect.
        if (this.aborted) {
            abort(false);
            return;
        }

        this.connectProcess = accessoryModule.connectToAccessory(this.accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {

            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Abort and failure at this stage call finish directly, since there is no
                // connected accessory to release.
                if (details.getState() == AccessoryProcessDetailsState.ABORTED){
                    Log.i(TAG, "accessory cancel connect success");
                    abort(false);
                } else if (details.getState() == AccessoryProcessDetailsState.FAILED) {
                    Log.i(TAG, "accessory connect failure");
                    MposError error = details.getError();
                    // A failed connect without an error gets a generic ACCESSORY_ERROR, so fail is
                    // never handed null on this path.
                    if (error == null) {
                        error = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Accessory connect failed");
                    }
                    fail(error, false);
                } else {
                    Log.i(TAG, "accessory connect success");
                    DefaultCardProcess.this.accessory = accessory;
                    // The card component is looked up on the connected accessory. If there is
                    // none, the accessory is still connected, so fail is told to disconnect it.
                    DefaultCardProcess.this.cardComponent = (CardComponent) DefaultCardProcess.this.accessory.getAccessoryComponent(AccessoryComponentType.CARD);
                    if (DefaultCardProcess.this.cardComponent != null) {
                        updateAccessory();
                    } else {
                        DefaultMposError e = new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND, "Accessory " + accessory.getType() + " does not support reading loyalty cards");
                        fail(e, true);
                    }
                }
            }
        });
    }

    private void updateAccessory() {
        // From here on the accessory is connected, so abort and fail pass true to release it.
        if (aborted) {
            abort(true);
            return;
        }

        updateProcess = accessoryModule.updateAccessory(accessory, new AccessoryUpdateListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Only checking and updating are forwarded as sub-states; other update status
                // values are ignored.
                switch (details.getStateDetails()) {
                    case CHECKING_FOR_UPDATE:
                        detailsManager.applyDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE);
                        break;
                    case UPDATING_ACCESSORY:
                        detailsManager.applyDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING);
                        break;
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                if (!isReadLoyaltyCardEnabled()) {
                    // Fails whenever the feature is not enabled, even if the update itself succeeded
                    DefaultMposError e = new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, "Read loyalty card feature not enabled");
                    fail(e, true);
                } else if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                    Log.i(TAG, "accessory update cancelled");
                    abort(true);
                } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                    Log.i(TAG, "accessory update failed: " + details.getError());
                    MposError error = details.getError();
                    fail(error, true);
                } else {
                    Log.i(TAG, "accessory update success");
                    readCard2();
                }
            }

        });
    }

    private void readCard2() {
        if (aborted) {
            abort(true);
            return;
        }

        detailsManager.applyDetails(CardProcessDetailsStateDetails.WAITING_FOR_CARD_PRESENTATION);
        // The parameters ask only for a plain card read. Each of the listener's three callbacks
        // ends in disconnectAccessory, either directly or through abort or fail.
        ReadCardParameters parameters = new CardParameters.Builder().readCard().build();
        cardComponent.readCard(parameters, new ReadCardListener() {
            @Override
            public void success(CardDetails cardDetails) {
                Log.i(TAG, "read card success");
                detailsManager.applyDetails(CardProcessDetailsStateDetails.COMPLETED);
                // getCardDetails returns null until this assignment, and the value is kept after
                // cleanup.
                DefaultCardProcess.this.cardDetails = cardDetails;
                disconnectAccessory();
            }

            @Override
            public void aborted() {
                Log.i(TAG, "read card aborted");
                abort(true);
            }

            @Override
            public void failure(MposError mposError) {
                Log.i(TAG, "read card failure:" + mposError);
                fail(mposError, true);
            }
        });
    }

    /**
     * On both paths finish runs exactly once, either directly or from the disconnect callback,
     * whether or not the disconnect reported an error.
     */
    private void disconnectAccessory() {
        if (accessoryParameters.isKeepAlive() && accessory.getConnectionState() != AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            // a keep-alive accessory stays connected unless it is currently unavailable
            finish();
        } else {
            accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                @Override
                public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {

                }

                @Override
                public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                    if (details.getError() != null) {
                        // just informational, proceed with finish
                        Log.i(TAG, "accessory disconnect failure: " + details.getError());
                    } else {
                        Log.i(TAG, "accessory disconnect success");
                    }
                    finish();
                }
            });
        }
    }

    private boolean isReadLoyaltyCardEnabled() {
        DefaultProvider defaultProvider = (DefaultProvider) mProvider;
        // A missing processing options container counts as the feature being off.
        if (defaultProvider.getResourceHandler().getProcessingOptionsContainer() != null) {
            return defaultProvider.getResourceHandler().getProcessingOptionsContainer().isFeatureEnabled(CardProcessingOptions.Feature.READ_LOYALTY_CARD);
        }
        return false;
    }

    private void registerListener() {
        mProvider.addProviderComponentListener(this);
    }

    private void unregisterListener() {
        mProvider.removeProviderComponentListener(this);
    }

    /**
     * The disconnect flag says whether an accessory was connected when the abort took effect; both
     * paths end in finish.
     */
    private void abort(boolean disconnect) {
        detailsManager.applyDetails(CardProcessDetailsStateDetails.ABORTED);
        if (disconnect) {
            disconnectAccessory();
        } else {
            finish();
        }
    }

    /**
     * Reports the error first, then releases the accessory if one was connected; finish follows
     * either way.
     */
    private void fail(MposError error, boolean disconnect) {
        detailsManager.fail(error);
        if (disconnect) {
            disconnectAccessory();
        } else {
            finish();
        }
    }

    private void finish() {
        // Completion is notified before cleanup, so while the listener hears about it the provider
        // listener is still registered and the tracker still reports the process as ongoing.
        detailsManager.complete();
        mProfiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_CARD_PROCESS, "completed read card");
        mProfiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        cleanup();
    }

    private void cleanup() {
        // Only the accessory reference is dropped; cardDetails and the abort flag keep their
        // values.
        accessory = null;
        unregisterListener();
        processTracker.setCardProcessOngoing(false);
    }

    @Override
    public CardDetails getCardDetails() {
        return cardDetails;
    }

    @Override
    public boolean requestAbort() {
        // Accepted at most once. A second request sees aborted already set and returns false, as
        // does any request outside the two abortable states.
        if (this.canBeAborted() && !this.aborted) {
            this.aborted = true;

            CardProcessDetailsState state = detailsManager.getDetails().getProcessState();
            CardProcessDetailsStateDetails details = detailsManager.getDetails().getProcessStateDetails();
            // Only a plain connect or an update check has a cancellable handle. During
            // CONNECTING_TO_ACCESSORY_UPDATING neither branch matches, so the update runs on, its
            // completion calls readCard2, and readCard2 sees the flag and aborts with a
            // disconnect.
            if (state == CardProcessDetailsState.CONNECTING_TO_ACCESSORY) {
                if (details == CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY &&
                        this.connectProcess != null && this.connectProcess.canBeAborted()) {
                    Log.d(TAG, "cancelling connect to accessory");
                    this.connectProcess.requestAbort();
                } else if (details == CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE &&
                        this.updateProcess != null && this.updateProcess.canBeAborted()) {
                    Log.d(TAG, "cancelling accessory update");
                    this.updateProcess.requestAbort();
                }
            } else if (state == CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION && this.cardComponent != null) {
                Log.d(TAG, "aborting read card on the card component");
                this.cardComponent.abort();
            } else {
                Log.d(TAG, "nothing to abort at the moment, will quit gracefully");
            }

            // True means the request was taken, not that a step was cancelled; the flag makes the
            // next step stop.
            return true;
        }

        return false;
    }

    @Override
    public boolean canBeAborted() {
        // Only connecting and waiting for a card are abortable. Every other state, including
        // CREATED and the three end states, leaves result false.
        boolean result = false;
        CardProcessDetailsState state = detailsManager.getDetails().getProcessState();
        switch (state) {
            case CREATED:
                break;
            case CONNECTING_TO_ACCESSORY:
                result = true;
                break;
            case WAITING_FOR_CARD_PRESENTATION:
                result = true;
                break;
            case COMPLETED:
                break;
            case FAILED:
                break;
            case ABORTED:
                break;
        }
        return result;
    }

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState) {
        // ignore
    }

    @Override
    public void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean b) {
        // ignore
    }

    @Override
    public void onDisplayUpdate(String[] strings, DisplayUpdateType targetType, DisplayUpdateSupport displaySupport) {
        // Display texts from the provider replace the information while state and sub-state stay
        // as they are, and the result is posted to the listener.
        CardProcessDetails details = detailsManager.getDetails();
        detailsManager.setStatusAndPost(
                details.getState(),
                details.getStateDetails(),
                DisplayInformation.forDisplay(strings)
        );
    }
}
