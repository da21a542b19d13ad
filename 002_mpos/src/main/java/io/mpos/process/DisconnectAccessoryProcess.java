/*
 * Disconnects one accessory and reports the outcome to an AccessoryDisconnectListener2 through the
 * platform event dispatcher. If the module does not report the accessory as connected, start()
 * fails at once with ACCESSORY_ALREADY_DISCONNECTED. Otherwise it reports
 * DISCONNECTING_FROM_ACCESSORY, registers a connection-state listener on the provider and requests
 * the disconnect. The provider's disconnect success or failure callback leads to complete() or
 * fail(). Both build a final details object for notifyCompleted, which removes the provider
 * listener and delivers onStatusChanged and then onCompleted. The process cannot be aborted.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.notify.StateMapper;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

public class DisconnectAccessoryProcess implements StartableAccessoryProcess {

    private final Provider provider;
    private final EventDispatcher eventDispatcher;
    private final DefaultAccessoryModule accessoryModule;
    private final Accessory accessory;
    /**
     * No value is set in the constructor, so getDetails() returns null until start() produces the
     * first status.
     */
    private AccessoryProcessDetails details;
    /**
     * Set to null once the completion has been delivered, so the caller receives at most one
     * completion through this reference.
     */
    private AccessoryDisconnectListener2 disconnectListener;

    /**
     * Only the two disconnect callbacks drive the process; the connect and cancel-connect
     * callbacks are ignored.
     */
    private AccessoryConnectionStateListener accessoryConnectionListener = new AccessoryConnectionStateListener() {
        @Override
        public void onAccessoryConnectSuccess(Accessory accessory) {

        }

        @Override
        public void onAccessoryConnectFailure(MposError error) {

        }

        @Override
        public void onAccessoryDisconnectSuccess(Accessory accessory) {
            Log.i("DisconnectFromAccessoryProcess", "accessory disconnection success");
            complete();
        }

        @Override
        public void onAccessoryDisconnectFailure(Accessory accessory, MposError error) {
            Log.i("DisconnectFromAccessoryProcess", "accessory disconnection failed");
            fail(error);
        }

        @Override
        public void onAccessoryCancelConnectSuccess(Accessory accessory) {

        }

        @Override
        public void onAccessoryCancelConnectFailure(Accessory accessory, MposError error) {

        }
    };


    public DisconnectAccessoryProcess(Provider provider, DefaultAccessoryModule accessoryModule, Accessory accessory, AccessoryDisconnectListener2 disconnectListener) {
        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a " +
                    "TransactionProvider first.");
        }
      
        this.provider = provider;
        // The provider must be a DefaultProvider, because the cast is needed to reach its event
        // dispatcher.
        this.eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();
        this.accessoryModule = accessoryModule;
        this.accessory = accessory;
        this.disconnectListener = disconnectListener;
    }

    /**
     * Starts the disconnection process.
     */
    @Override
    public void start() {
        Log.i("DisconnectFromAccessoryProcess", "requesting accessory disconnection");

        if (!accessoryModule.isConnected(accessory)) {
            fail(new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, "accessory not connected"));
        } else {
            disconnectAccessory();
        }
    }

    private void disconnectAccessory() {
        Log.i("DisconnectFromAccessoryProcess", "disconnecting accessory");

        updateStatus(AccessoryProcessDetailsStateDetails.DISCONNECTING_FROM_ACCESSORY);
        // The listener is added before the disconnect request, so a result reported during or
        // after disconnectFromAccessory is caught.
        provider.addAccessoryConnectionStateListener(accessoryConnectionListener);
        provider.disconnectFromAccessory(accessory);
    }

    // State updates
    private void updateStatus(AccessoryProcessDetailsStateDetails stateDetails) {
        // Status updates carry no error; only fail() attaches one.
        this.details = createDetails(stateDetails, null);
        notifyStatusChanged(this.details);
    }


    private void fail(MposError error) {
        this.details = createDetails(AccessoryProcessDetailsStateDetails.FAILED, error);
        notifyCompleted(this.details);
    }

    private void complete() {
        this.details = createDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
        notifyCompleted(this.details);
    }

    // Notifications
    private void notifyCompleted(final AccessoryProcessDetails details) {
        Log.d("DisconnectFromAccessoryProcess", "accessory disconnection complete: " + details);

        // The provider listener is removed before the caller is notified, so later
        // connection-state callbacks no longer reach this process.
        provider.removeAccessoryConnectionStateListener(accessoryConnectionListener);
        if(disconnectListener != null) {
            // Runs on the event dispatcher. The caller first gets onStatusChanged with the final
            // details and then onCompleted with the same object.
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    disconnectListener.onStatusChanged(DisconnectAccessoryProcess.this, accessory, details);
                    disconnectListener.onCompleted(DisconnectAccessoryProcess.this, accessory, details);
                    disconnectListener = null;
                }
            });
        }
    }

    private void notifyStatusChanged(final AccessoryProcessDetails details) {
        Log.d("DisconnectFromAccessoryProcess", "accessory connection status changed: " + details);
        if(disconnectListener != null) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    disconnectListener.onStatusChanged(DisconnectAccessoryProcess.this, accessory, details);
                }
            });
        }
    }


    // Internals / helpers
    private AccessoryProcessDetails createDetails(AccessoryProcessDetailsStateDetails stateDetails, MposError error) {
        // The overall state is derived from the detailed state by StateMapper. The display text
        // comes from that state's prompt key, resolved and converted into lines by
        // DisplayLineHelper.
        AccessoryProcessDetailsState state = StateMapper.accessoryState(stateDetails);
        String[] message = DisplayLineHelper.toLines(DisplayLineHelper.resolve(StateMapper.accessoryPrompt(stateDetails).getKey()));
        return new DefaultAccessoryProcessDetails(state, stateDetails, message, error);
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
        return details;
    }
}
