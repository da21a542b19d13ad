/*
 * Disconnects one accessory and reports status changes and completion to an
 * AccessoryDisconnectListener2 through the event dispatcher. start() first checks the module's
 * connection state. An accessory that is not connected fails at once with
 * ACCESSORY_ALREADY_DISCONNECTED. Otherwise the process publishes DISCONNECTING_FROM_ACCESSORY,
 * registers connectionStateListener on the provider and asks the provider to disconnect. The
 * provider's disconnect success or failure callback ends the process through notifyCompleted.
 * details always holds the latest snapshot and is null before start().
 */
package io.mpos.process;

import io.mpos.process.notify.StateMapper;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

public class AccessoryDisconnectProcess
        implements
            StartableAccessoryProcess {

    private final Provider provider;
    private final EventDispatcher eventDispatcher;
    private final DefaultAccessoryModule accessoryModule;
    private final Accessory accessory;
    private AccessoryProcessDetails details;
    private AccessoryDisconnectListener2 disconnectListener;
    /**
     * Only the two disconnect outcomes are acted on; the connect and cancel-connect callbacks do
     * nothing.
     */
    private AccessoryConnectionStateListener connectionStateListener = new AccessoryConnectionStateListener() {
        
        @Override
        public void onAccessoryConnectSuccess(Accessory accessory) {
            // not handled here
        }
        
        @Override
        public void onAccessoryConnectFailure(MposError error) {
            // not handled here
        }
        
        @Override
        public void onAccessoryDisconnectSuccess(Accessory accessory) {
            Log.i(TAG, "accessory disconnection success");
            completeDisconnect();
        }
        
        @Override
        public void onAccessoryDisconnectFailure(Accessory accessory,
                MposError error) {
            Log.i(TAG, "accessory disconnection failed");
            failWith(error);
        }
        
        @Override
        public void onAccessoryCancelConnectSuccess(Accessory accessory) {
            // not handled here
        }
        
        @Override
        public void onAccessoryCancelConnectFailure(Accessory accessory,
                MposError error) {
            // not handled here
        }
    };
    
    public AccessoryDisconnectProcess(Provider provider,
            EventDispatcher eventDispatcher,
            DefaultAccessoryModule accessoryModule,
            Accessory accessoryToDisconnect,
            AccessoryDisconnectListener2 listener) {
        // Only the provider is checked; the other arguments are stored as given.
        if (provider == null) {
            throw new IllegalStateException(
                    "no provider to work with. You have to create a TransactionProvider first.");
        }
        this.provider = provider;
        this.eventDispatcher = eventDispatcher;
        this.accessoryModule = accessoryModule;
        this.accessory = accessoryToDisconnect;
        this.disconnectListener = listener;
    }

    private static final String TAG = "DisconnectFromAccessoryProcess";

    @Override
    public void start() {
        Log.i(TAG, "requesting accessory disconnection");
        // The connection state is checked before any listener is registered or any state is
        // published, so an accessory that is not connected produces only the FAILED completion.
        if (!accessoryModule.isConnected(this.accessory)) {
            failWith(new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, "accessory not connected"));
        } else {
            disconnectAccessory();
        }
    }
    
    private void disconnectAccessory() {
        Log.i(TAG, "disconnecting accessory");
        this.publishState(AccessoryProcessDetailsStateDetails.DISCONNECTING_FROM_ACCESSORY);
        // Registered before the disconnect request, so a result reported during
        // disconnectFromAccessory still reaches this process.
        this.provider.addAccessoryConnectionStateListener(this.connectionStateListener);
        this.provider.disconnectFromAccessory(this.accessory);
    }

    private void publishState(AccessoryProcessDetailsStateDetails details) {
        // The snapshot is stored before it is dispatched, so getDetails already returns the new
        // state when the listener runs.
        this.details  = buildDetails(details, null);
        publishDetails(this.details);
    }

    private void failWith(MposError error) {
        this.details = buildDetails(AccessoryProcessDetailsStateDetails.FAILED, error);
        notifyCompleted(this.details);
    }
    
    private void completeDisconnect() {
        this.details = buildDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
        notifyCompleted(this.details);
    }

    private void notifyCompleted(final AccessoryProcessDetails details) {
        Log.d(TAG, "accessory disconnection complete: " + details);
        // Unregistered first, so no later connection event can complete the process a second time.
        this.provider.removeAccessoryConnectionStateListener(this.connectionStateListener);
        if (this.disconnectListener != null) {
            // On completion the listener gets onStatusChanged and then onCompleted with the same
            // details. It is then cleared, so later publishDetails calls skip dispatching.
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    AccessoryDisconnectProcess.this.disconnectListener.onStatusChanged(
                            AccessoryDisconnectProcess.this, AccessoryDisconnectProcess.this.accessory,
                            details);
                    AccessoryDisconnectProcess.this.disconnectListener.onCompleted(
                            AccessoryDisconnectProcess.this, AccessoryDisconnectProcess.this.accessory,
                            details);
                    AccessoryDisconnectProcess.this.disconnectListener = null;
                }
            });
        }
    }

    private void publishDetails(final AccessoryProcessDetails details) {
        Log.d(TAG, "accessory connection status changed: " + details);
        // The null check happens when the event is posted, but the runnable reads the field again
        // when it runs on the dispatcher.
        if (AccessoryDisconnectProcess.this.disconnectListener != null) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    AccessoryDisconnectProcess.this.disconnectListener.onStatusChanged(
                            AccessoryDisconnectProcess.this,
                            AccessoryDisconnectProcess.this.accessory, details);
                }
            });
        }
    }
    
    /**
     * The error is non-null only for FAILED. The state and messages are derived from the state
     * details through StateMapper.
     */
    private AccessoryProcessDetails buildDetails(AccessoryProcessDetailsStateDetails stateDetails, MposError error) {
        // The state and the prompt both come from stateDetails. The prompt key is resolved to text
        // and split into display lines for localizedMessages.
        AccessoryProcessDetailsState state = StateMapper.accessoryState(stateDetails);
        String[] localizedMessages = DisplayLineHelper.toLines(
                DisplayLineHelper.resolve(StateMapper.accessoryPrompt(stateDetails).getKey()));
        return new DefaultAccessoryProcessDetails(state, stateDetails,
                localizedMessages, error);
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public AccessoryProcessDetails getDetails() {
        // Null until start() has published or failed.
        return this.details;
    }

}
