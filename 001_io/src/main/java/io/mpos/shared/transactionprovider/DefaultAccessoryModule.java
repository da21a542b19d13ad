/*
 * Keeps the list of accessories connected through this module and runs the connect, update and
 * disconnect processes for them. The connect, update and checked disconnect entry points refuse to
 * start while the shared ProcessTracker's accessory flag is set. Each of them sets that flag,
 * wraps the caller's listener, and clears the flag in the wrapper's onCompleted before forwarding.
 * Successful connects and disconnects update connectedAccessories and notify the optional
 * state-change listener. The module registers on the event bus when the first accessory joins the
 * list and unregisters when a disconnect removes the last one; while registered, an idle accessory
 * reported as CONNECTED_BUT_UNAVAILABLE is disconnected automatically.
 */
package io.mpos.shared.transactionprovider;

import com.squareup.otto.Subscribe;

import io.mpos.process.AccessoryUpdateProcess;
import io.mpos.process.ConnectToAccessoryProcess;
import io.mpos.process.DisconnectFromAccessoryProcess;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryModuleConnectionStateChangeListener;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactions.TransactionMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultAccessoryModule implements AccessoryModule {

    private static final String TAG = "DefaultAccessoryModule";
    /**
     * DefaultTransactionProvider.init hands this same tracker to its other modules and to the
     * process factory. The accessory flag set here is therefore visible to them, and the card flag
     * read in handleConnectionStateChange is set elsewhere.
     */
    private final ProcessTracker processTracker;

    /**
     * Copy-on-write, so the lookup loops below can iterate while completion callbacks add or
     * remove entries without a ConcurrentModificationException. Index 0 holds the oldest accessory
     * still listed, which the legacy disconnect and getConnectedAccessory() use.
     */
    private List<Accessory> connectedAccessories = new CopyOnWriteArrayList<>();
    private final Provider provider;
    /**
     * May be null; notifyAccessoryConnectionStateChanged checks for null before calling, and
     * hardReset sets it back to null.
     */
    private AccessoryModuleConnectionStateChangeListener connectionStateChangeListener;

    /**
     * The provider must be a DefaultProvider, because every process-starting method casts it to
     * get the event dispatcher; any other Provider type fails with a ClassCastException at that
     * point.
     */
    public DefaultAccessoryModule(Provider provider, ProcessTracker processTracker) {
        this.provider = provider;
        this.processTracker = processTracker;
    }

    @Override
    public AccessoryProcess connectToAccessory(final AccessoryParameters accessoryParameters, final AccessoryConnectListener listener) {
        // The busy check runs before the null checks, so a busy module throws ACCESSORY_BUSY even
        // when the arguments are null.
        if (processTracker.isAccessoryProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY, "An accessory process is ongoing");
        }
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{accessoryParameters, listener}),
                Arrays.asList(new String[]{"accessoryParameters", "connectionStateChangeListener"}));

        Log.i(TAG, "Requesting connect to accessory: " + accessoryParameters);
        // The flag is set before the process starts and cleared only by the wrapper's onCompleted.
        // If a process never completes, every later accessory request throws ACCESSORY_BUSY until
        // the tracker is reset.
        processTracker.setAccessoryProcessOngoing(true);

        EventDispatcher eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
        // The caller's listener is wrapped so the module can update its own state before the
        // caller sees completion; status updates pass straight through.
        ConnectToAccessoryProcess process = new ConnectToAccessoryProcess(provider, eventDispatcher, this, accessoryParameters, new AccessoryConnectListener() {

            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onStatusChanged(process, accessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Only the COMPLETED state changes the list; any other final state just clears the
                // busy flag and is forwarded.
                if(details.getState() == AccessoryProcessDetailsState.COMPLETED) {
                    // Checked before the add, so bus registration happens only on the change from
                    // empty to one entry. For example, connecting A and then B registers once.
                    if (connectedAccessories.size() == 0) {
                        startListeningForAccessoryConnectionStateChanges();
                    }
                    // contains uses equals, so reconnecting an accessory already listed neither
                    // duplicates it nor fires another notification.
                    if (!connectedAccessories.contains(accessory)) {
                        connectedAccessories.add(accessory);
                        notifyAccessoryConnectionStateChanged(accessory);
                    }
                }
                // The flag is cleared before the caller is called back, so the caller's
                // onCompleted can start another accessory process without hitting ACCESSORY_BUSY.
                processTracker.setAccessoryProcessOngoing(false);
                listener.onCompleted(process, accessory, details);
            }
        });
        process.start();
        return process;
    }

    @Override
    public AccessoryProcess updateAccessory(Accessory accessory, final AccessoryUpdateListener listener) {
        return internalUpdateAccessory(TransactionMode.ONLINE, accessory, listener);
    }

    /**
     * Same flow as updateAccessory, but the process runs in OFFLINE mode; this method is not part
     * of the AccessoryModule interface.
     */
    public AccessoryProcess updateAccessoryOffline(Accessory accessory, AccessoryUpdateListener listener) {
        return internalUpdateAccessory(TransactionMode.OFFLINE, accessory, listener);
    }

    /**
     * Shares the busy guard and flag handling with connect, but never touches connectedAccessories
     * or the bus registration.
     */
    private AccessoryUpdateProcess internalUpdateAccessory(final TransactionMode transactionMode, final Accessory accessory, final AccessoryUpdateListener listener) {
        if (processTracker.isAccessoryProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY, "An accessory process is ongoing");
        }
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{accessory, listener}),
                Arrays.asList(new String[]{"accessory", "connectionStateChangeListener"}));

        Log.i(TAG, "Requesting accessory update");
        processTracker.setAccessoryProcessOngoing(true);
        EventDispatcher eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
        AccessoryUpdateProcess process = new AccessoryUpdateProcess(provider, transactionMode, eventDispatcher, this, accessory, new AccessoryUpdateListener() {

            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onStatusChanged(process, accessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Cleared whatever the final state, so a failed update also frees the module.
                processTracker.setAccessoryProcessOngoing(false);
                listener.onCompleted(process, accessory, details);
            }
        });
        process.start();
        return process;
    }

    @Override
    public AccessoryProcess disconnectFromAccessory(Accessory accessory, AccessoryDisconnectListener2 listener) {
        if (processTracker.isAccessoryProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY, "An accessory process is ongoing");
        }
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{accessory, listener}),
                Arrays.asList(new String[]{"accessory", "connectionStateChangeListener"}));
        Log.i(TAG, "Requesting disconnect for accessory");

        // Validation happens here; the internal method assumes it has already been done.
        return internalDisconnectFromAccessory(accessory, listener);
    }

    /**
     * Performs no busy or null check of its own. Callers must either go through
     * disconnectFromAccessory or make sure no accessory process is ongoing, because this
     * overwrites the flag unconditionally.
     */
    public AccessoryProcess internalDisconnectFromAccessory(final Accessory accessory, final AccessoryDisconnectListener2 listener) {
        processTracker.setAccessoryProcessOngoing(true);
        EventDispatcher eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
        DisconnectFromAccessoryProcess process = new DisconnectFromAccessoryProcess(provider, eventDispatcher, this, accessory, new AccessoryDisconnectListener2() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory disconnectedAccessory, AccessoryProcessDetails details) {
                listener.onStatusChanged(process, disconnectedAccessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory disconnectedAccessory, AccessoryProcessDetails details) {
                if(details.getState() == AccessoryProcessDetailsState.COMPLETED) {
                    // remove returns false when the accessory was not listed. The notification
                    // below still fires, and it passes the accessory that was requested rather
                    // than the one reported back.
                    boolean removed = connectedAccessories.remove(disconnectedAccessory);
                    notifyAccessoryConnectionStateChanged(accessory);
                    // Unregisters only when this call removed the last entry, so a disconnect of
                    // an unlisted accessory while the list is already empty leaves the bus
                    // registration alone.
                    if(removed && connectedAccessories.isEmpty()) {
                        stopListeningForAccessoryConnectionStateChanges();
                    }
                }
                processTracker.setAccessoryProcessOngoing(false);
                listener.onCompleted(process, disconnectedAccessory, details);
            }
        });
        process.start();
        return process;
    }

    @Override
    @Deprecated
    public void disconnectFromAccessory(final AccessoryDisconnectListener listener) {
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{listener}),
                Arrays.asList(new String[]{"connectionStateChangeListener"}));

        // With nothing connected, the listener is called synchronously with
        // ACCESSORY_ALREADY_DISCONNECTED and no process is started.
        if (connectedAccessories.isEmpty()) {
            listener.onCompleted(new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, "accessory not connected"));
            return;
        }


        // Goes through the checked overload, so it can still throw ACCESSORY_BUSY. Status updates
        // are dropped and only the error from the completion details reaches the legacy listener.
        disconnectFromAccessory(connectedAccessories.get(0), new AccessoryDisconnectListener2() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {

            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                listener.onCompleted(details.getError());
            }
        });


    }

    @Override
    public List<Accessory> getConnectedAccessories() {
       // Read-only view over the live list, so it reflects later connects and disconnects, while
       // callers cannot modify it.
       return Collections.unmodifiableList(connectedAccessories);
    }

    @Override
    public void setConnectionStateChangeListener(AccessoryModuleConnectionStateChangeListener accessoryConnectionStateChangeListener) {
        this.connectionStateChangeListener = accessoryConnectionStateChangeListener;
    }

    @Override
    public boolean isConnected() {
        return !this.connectedAccessories.isEmpty();
    }

    /**
     * Matches on AccessoryParameters equality. The overload taking an Accessory instead compares
     * the accessories themselves.
     */
    public boolean isConnected(AccessoryParameters accessoryParameters) {
        for(Accessory connectedAccessory : connectedAccessories) {
            if(connectedAccessory.getAccessoryParameters().equals(accessoryParameters)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first accessory whose parameters are equal, or null when none match.
     */
    public Accessory getConnectedAccessory(final AccessoryParameters accessoryParameters) {
        for(Accessory connectedAccessory : connectedAccessories) {
            if(connectedAccessory.getAccessoryParameters().equals(accessoryParameters)) {
                return connectedAccessory;
            }
        }
        return null;
    }

    /**
     * Returns the oldest listed accessory, or null when the list is empty.
     */
    public Accessory getConnectedAccessory() {
        if (!isConnected()) {
            return null;
        }
        return connectedAccessories.get(0);
    }

    public boolean isConnected(Accessory accessory) {
        return connectedAccessories.contains(accessory);
    }

    private void startListeningForAccessoryConnectionStateChanges() {
        // Registering with the Otto bus is what routes AccessoryConnectionStateChangedEvent to the
        // @Subscribe method below.
        BusProvider.getInstance().register(this);
    }

    private void stopListeningForAccessoryConnectionStateChanges() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Receives events for any accessory while registered; handleConnectionStateChange filters out
     * the ones that concern other accessories.
     */
    @Subscribe
    public void onAccessoryConnectionStateChanged(AccessoryConnectionStateChangedEvent event) {
        Log.d(TAG, "connection state change received :" + event.getConnectionState());
        handleConnectionStateChange(event.getAbstractAccessory(), event.getConnectionState());
    }

    private void handleConnectionStateChange(final Accessory accessory, AccessoryConnectionState connectionState) {
        // All four conditions must hold. The state must be CONNECTED_BUT_UNAVAILABLE, no accessory
        // or card process may be running, and the accessory must be listed here. This keeps an
        // accessory that is in use from being torn down mid-process.
        if(connectionState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE
                && !processTracker.isAccessoryProcessOngoing()
                && !processTracker.isCardProcessOngoing()
                && isConnected(accessory)) {

            Log.d(TAG, "disconnecting because accessory was CONNECTED and changed to CONNECTED_BUT_UNAVAILABLE and not used by any process");
            // Uses the checked disconnect, so this path also sets and clears the busy flag; the
            // outcome is only logged.
            disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                @Override
                public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {

                }

                @Override
                public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                    if (details.getError() != null) {
                        Log.d(TAG, "failed disconnect because of state change: " + details.getError());
                    } else {
                        Log.d(TAG, "disconnect because of state change");
                    }
                }
            });
        }
    }
    
    private void notifyAccessoryConnectionStateChanged(Accessory accessory) {
        if(connectionStateChangeListener != null) {
            connectionStateChangeListener.onAccessoryConnectionStateChanged(accessory);
        }
    }
    
    public void hardReset() {
        // Does nothing while the list is empty, leaving the listener and the bus registration
        // untouched. Unregistering comes first because in normal flow the module is registered
        // only while the list is non-empty.
        if(!connectedAccessories.isEmpty()) {
            stopListeningForAccessoryConnectionStateChanges();
            connectedAccessories.clear();
            connectionStateChangeListener = null;
        }
    }
}
