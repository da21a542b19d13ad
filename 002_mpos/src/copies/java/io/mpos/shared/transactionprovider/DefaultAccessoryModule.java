/*
 * Tracks which accessories are connected and runs connect, update and disconnect processes for
 * them one at a time, guarded by the accessory flag of a shared ProcessTracker. Each public
 * process method checks that flag, validates its arguments, sets the flag and starts a process.
 * The process's wrapping listener clears the flag and forwards the callbacks. A successful connect
 * adds to connectedAccessories and a successful disconnect removes from it. The first add
 * registers the module on the event bus and the removal that empties the list unregisters it.
 * While registered, a CONNECTED_BUT_UNAVAILABLE event for a connected accessory triggers an
 * automatic disconnect if no process is using it.
 */
package io.mpos.shared.transactionprovider;

import com.squareup.otto.Subscribe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.process.ConnectToAccessoryProcess;
import io.mpos.process.DisconnectAccessoryProcess;
import io.mpos.process.UpdateAccessoryProcess;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryModuleConnectionStateChangeListener;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.Arrays.asList;

public class DefaultAccessoryModule implements AccessoryModule {

    private static final String TAG = "DefaultAccessoryModule";

    private final Provider provider;
    private final ProcessTracker processTracker;

    /**
     * Copy-on-write, so the loops in isConnected and getConnectedAccessory can run while a process
     * callback adds or removes an entry without a ConcurrentModificationException. Insertion order
     * makes index 0 the earliest-added accessory still connected.
     */
    private List<Accessory> connectedAccessories = new CopyOnWriteArrayList<>();
    /**
     * Optional. While it is null, connection changes are reported to no one. It is set by
     * setConnectionStateChangeListener and cleared by hardReset.
     */
    private AccessoryModuleConnectionStateChangeListener connectionStateChangeListener;

    public DefaultAccessoryModule(Provider provider, ProcessTracker processTracker) {
        this.provider = provider;
        this.processTracker = processTracker;
    }

    @Override
    public AccessoryProcess connectToAccessory(AccessoryParameters accessoryParameters, AccessoryConnectListener connectListener) {
        // Only one accessory process may run at a time. A second request throws ACCESSORY_BUSY
        // before any argument is validated.
        if(processTracker.isAccessoryProcessOngoing()){
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY,"An accessory process is ongoing");
        }

        List<Object> parameterList = asList(accessoryParameters, connectListener);
        List<String> parameterDescriptionList = asList("accessoryParameters", "connectionStateChangeListener");

        // Validation runs before the busy flag is set, so if it throws, the flag stays cleared.
        ParameterValidator.checkNull(parameterList, parameterDescriptionList);

        Log.i(TAG, "Requesting connect to accessory: " + accessoryParameters);

        // The flag is set before the process starts and cleared in the wrapping onCompleted below,
        // so it covers the whole lifetime of the process.
        processTracker.setAccessoryProcessOngoing(true);

        ConnectToAccessoryProcess accessoryProcess = new ConnectToAccessoryProcess(provider, this, accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                connectListener.onStatusChanged(process, accessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Only a COMPLETED outcome counts as connected. Any other final state just clears
                // the busy flag and is forwarded.
                if (details.getState() == AccessoryProcessDetailsState.COMPLETED) {
                    // The module registers on the bus only while the list is still empty, so it is
                    // registered once for each span in which any accessory is connected. The
                    // matching unregister happens when a disconnect empties the list.
                    if (connectedAccessories.size() == 0) {
                        // This is the first accessory connected to this module, start notification engine
                        startListeningForAccessoryConnectionStateChanges();
                    }
                    // Reconnecting an accessory that is already in the list adds no duplicate and
                    // fires no second notification.
                    if (!connectedAccessories.contains(accessory)) {
                        connectedAccessories.add(accessory);
                        notifyAccessoryConnectionStateChanged(accessory);
                    }
                }
                // The flag is cleared before the caller's onCompleted runs, so the caller can
                // start the next accessory process from inside that callback.
                processTracker.setAccessoryProcessOngoing(false);
                connectListener.onCompleted(process, accessory, details);
            }
        });
        accessoryProcess.start();
        return accessoryProcess;
    }

    @Override
    public AccessoryProcess updateAccessory(Accessory accessory, AccessoryUpdateListener connectionStateChangeListener) {
        // Same busy rule as connectToAccessory. An update does not touch connectedAccessories or
        // the bus registration.
        if(processTracker.isAccessoryProcessOngoing()){
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY,"An accessory process is ongoing");
        }

        List<Object> parameterList = asList(accessory, connectionStateChangeListener);
        List<String> parameterDescriptionList = asList("accessory", "connectionStateChangeListener");

        ParameterValidator.checkNull(parameterList, parameterDescriptionList);

        Log.i(TAG, "Requesting accessory update");

        processTracker.setAccessoryProcessOngoing(true);
        UpdateAccessoryProcess accessoryProcess = new UpdateAccessoryProcess(provider, this, accessory, new AccessoryUpdateListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory processedAccessory, AccessoryProcessDetails details) {
                connectionStateChangeListener.onStatusChanged(process, processedAccessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory processedAccessory, AccessoryProcessDetails details) {
                // Cleared before forwarding so the caller may start another accessory process from
                // its callback.
                processTracker.setAccessoryProcessOngoing(false);
                connectionStateChangeListener.onCompleted(process, processedAccessory, details);
            }
        });
        accessoryProcess.start();
        return accessoryProcess;

    }

    @Override
    public AccessoryProcess disconnectFromAccessory(final Accessory accessory, AccessoryDisconnectListener2 connectionStateChangeListener) {
        if(processTracker.isAccessoryProcessOngoing()){
            throw new MposRuntimeException(ErrorType.ACCESSORY_BUSY,"An accessory process is ongoing");
        }

        List<Object> parameterList = asList(accessory, connectionStateChangeListener);
        List<String> parameterDescriptionList = asList("accessory", "connectionStateChangeListener");

        ParameterValidator.checkNull(parameterList, parameterDescriptionList);

        Log.i(TAG,"Requesting disconnect for accessory");
        return internalDisconnectFromAccessory(accessory, connectionStateChangeListener);
    }

    /**
     * Skips the busy check and the argument validation done by disconnectFromAccessory, but still
     * sets and clears the accessory flag itself.
     */
    public AccessoryProcess internalDisconnectFromAccessory(final Accessory accessory, final AccessoryDisconnectListener2 connectionStateChangeListener) {
        processTracker.setAccessoryProcessOngoing(true);
        DisconnectAccessoryProcess accessoryProcess = new DisconnectAccessoryProcess(provider, this, accessory, new AccessoryDisconnectListener2() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory processedAccessory, AccessoryProcessDetails details) {
                connectionStateChangeListener.onStatusChanged(process, processedAccessory, details);
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory processedAccessory, AccessoryProcessDetails details) {
                // On COMPLETED the accessory leaves the list and the listener is notified. If no
                // accessory remains, the module unregisters from the bus and stops receiving state
                // events.
                if (details.getState() == AccessoryProcessDetailsState.COMPLETED) {
                    connectedAccessories.remove(processedAccessory);
                    notifyAccessoryConnectionStateChanged(accessory);
                    if (connectedAccessories.isEmpty()) {
                        stopListeningForAccessoryConnectionStateChanges();
                    }
                }
                processTracker.setAccessoryProcessOngoing(false);
                connectionStateChangeListener.onCompleted(process, processedAccessory, details);
            }
        });
        accessoryProcess.start();
        return accessoryProcess;
    }

    @Deprecated
    @Override
    public void disconnectFromAccessory(final AccessoryDisconnectListener connectionStateChangeListener) {
        ParameterValidator.checkNull(asList(connectionStateChangeListener), asList("connectionStateChangeListener"));

        // With several accessories connected, only the first one in the list, the earliest added,
        // is disconnected.
        List<Accessory> connectedAccessories = getConnectedAccessories();
        if (connectedAccessories.isEmpty()) {
            // There is nothing to disconnect, so the listener completes at once with
            // ACCESSORY_ALREADY_DISCONNECTED and no process starts.
            connectionStateChangeListener.onCompleted(
                    new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, "accessory not connected"));
        } else {
            Accessory accessoryToBeDisconnected = connectedAccessories.get(0);
            // Goes through the public overload, so this still throws ACCESSORY_BUSY while another
            // accessory process runs. Status updates are dropped, and only the error from the
            // details reaches the old-style listener.
            disconnectFromAccessory(accessoryToBeDisconnected, new AccessoryDisconnectListener2() {
                @Override
                public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                }

                @Override
                public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                    connectionStateChangeListener.onCompleted(details.getError());
                }
            });
        }
    }

    @Override
    public List<Accessory> getConnectedAccessories() {
        // A read-only view over the live list, so connects and disconnects made later still show
        // through it.
        return Collections.unmodifiableList(connectedAccessories);
    }

    @Override
    public void setConnectionStateChangeListener(AccessoryModuleConnectionStateChangeListener connectionStateChangeListener) {
        this.connectionStateChangeListener = connectionStateChangeListener;
    }

    @Override
    public boolean isConnected() {
        return !connectedAccessories.isEmpty();
    }

    /**
     * Matches with equals on each accessory's parameters, so a new parameters object equal to the
     * one used for connecting still finds the accessory. Returns false when the list is empty.
     */
    public boolean isConnected(AccessoryParameters accessoryParameters){
        boolean connected = false;
        for (Accessory connectedAccessory : connectedAccessories) {
            if(connectedAccessory.getAccessoryParameters().equals(accessoryParameters)){
                connected = true;
                break;
            }
        }
        return connected;
    }

    /**
     * Returns the first connected accessory whose parameters equal the argument, or null when none
     * matches.
     */
    public Accessory getConnectedAccessory(AccessoryParameters accessoryParameters){
        for (Accessory connectedAccessory : connectedAccessories) {
            if(connectedAccessory.getAccessoryParameters().equals(accessoryParameters)){
                return connectedAccessory;
            }
        }
        return null;
    }

    /**
     * Returns null when nothing is connected. Otherwise returns the accessory at index 0, the
     * earliest added of those still connected.
     */
    public Accessory getConnectedAccessory(){
        if (!isConnected()) {
            return null;
        }
        return connectedAccessories.get(0);
    }

    /**
     * Matches by Accessory.equals, unlike the overload that compares parameters.
     */
    public boolean isConnected(Accessory accessory){
        return connectedAccessories.contains(accessory);
    }

    private void startListeningForAccessoryConnectionStateChanges() {
        BusProvider.getInstance().register(this);
    }

    private void stopListeningForAccessoryConnectionStateChanges(){
        BusProvider.getInstance().unregister(this);
    }

    /**
     * The Otto bus calls this only while the module is registered, that is, between the first
     * successful connect and the disconnect that empties the list.
     */
    @Subscribe
    public void onAccessoryConnectionStateChanged(AccessoryConnectionStateChangedEvent event) {
        Log.d(TAG, "connection state change received :" + event.getConnectionState());
        handleConnectionStateChange(event.getAbstractAccessory(), event.getConnectionState());
    }

    private void handleConnectionStateChange(Accessory accessory, AccessoryConnectionState connectionState) {
        // Disconnects automatically only when the accessory has become CONNECTED_BUT_UNAVAILABLE
        // and no accessory or card process is running. Any other event has no effect beyond the
        // log line in the caller.
        if (connectionState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE &&
            !processTracker.isAccessoryProcessOngoing() && !processTracker.isCardProcessOngoing()) {
                // Ignores events for accessories that are not in this module's list.
                if (isConnected(accessory)) {
                    Log.d(TAG, "disconnecting because accessory was CONNECTED and changed to CONNECTED_BUT_UNAVAILABLE and not used by any process");
                    // Uses the public overload, so a regular DisconnectAccessoryProcess runs and,
                    // on success, removes the accessory and may unregister the bus. Its outcome is
                    // only logged.
                    disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
                        @Override
                        public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                            // Nothing to do
                        }

                        @Override
                        public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                            if(details.getError() != null){
                                Log.d(TAG, "failed disconnect because of state change: " + details.getError());
                            } else {
                                Log.d(TAG, "disconnect because of state change");
                            }
                        }
                    });
                }
        }
    }

    /**
     * Does nothing while no listener is set.
     */
    private void notifyAccessoryConnectionStateChanged(Accessory accessory) {
        if (connectionStateChangeListener != null) {
            connectionStateChangeListener.onAccessoryConnectionStateChanged(accessory);
        }
    }

    /**
     * Does nothing when no accessory is connected, so in that case an earlier listener stays set.
     * Otherwise it unregisters from the bus, forgets every accessory without running disconnect
     * processes and drops the listener.
     */
    public void hardReset() {
        if(!connectedAccessories.isEmpty()) {
            stopListeningForAccessoryConnectionStateChanges();
            connectedAccessories.clear();
            connectionStateChangeListener = null;
        }
    }
}
