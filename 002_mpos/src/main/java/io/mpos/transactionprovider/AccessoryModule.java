package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;

import java.util.List;

/**
 * The interface exposing functionality for working with accessories, e.g. connecting or disconnecting of
 * accessories or reacting to accessory connection changes.
 */
public interface AccessoryModule {

    /**
     * Connects to an accessory with the provided parameters.
     */
    AccessoryProcess connectToAccessory(AccessoryParameters parameters, AccessoryConnectListener listener);

    /**
     * Updates an accessory.
     */
    AccessoryProcess updateAccessory(Accessory accessory, AccessoryUpdateListener listener);

    /**
     * Disconnects an accessory.
     */
    AccessoryProcess disconnectFromAccessory(Accessory accessory, AccessoryDisconnectListener2 listener);

    /**
     * Retrieves all accessories which are currently connected to this module.
     */
    List<Accessory> getConnectedAccessories();

    /**
     * Disconnects from all currently connected accessories.
     *
     * @deprecated use {@link #disconnectFromAccessory(Accessory, AccessoryDisconnectListener2)} instead.
     */
    @Deprecated
    void disconnectFromAccessory(AccessoryDisconnectListener listener);

    /**
     * Registers an {@link AccessoryModuleConnectionStateChangeListener} which will be notified
     * whenever the connection state of an accessory changes while it is owned by this {@link AccessoryModule}.
     *
     * @see AccessoryModuleConnectionStateChangeListener
     */
    void setConnectionStateChangeListener(AccessoryModuleConnectionStateChangeListener listener);

    /**
     * Use {@link #getConnectedAccessories()} instead to get handles for all connected accessories.
     *
     * @deprecated use {@link #getConnectedAccessories()} instead.
     */
    @Deprecated
    boolean isConnected();


}
