/*
 * Adapts an SDK accessory module to SdkAccessoryModuleProvider and hands each disconnect straight
 * to that module.
 */
package io.sydatra.payserver.server.service.sdk;

import io.mpos.transactionprovider.AccessoryDisconnectListener;
import io.mpos.transactionprovider.AccessoryModule;

/**
 * Disconnects through the accessory module of a logged-in transaction provider.
 */
public class SydatraSdkAccessoryModuleProvider implements SdkAccessoryModuleProvider {
    /**
     * The module whose accessory this provider releases. It is set once, in the constructor.
     */
    private AccessoryModule accessoryModule;

    public SydatraSdkAccessoryModuleProvider(AccessoryModule accessoryModule) {
        this.accessoryModule = accessoryModule;
    }

    @Override
    public void disconnectDevice(AccessoryDisconnectListener listener) {
        // The module, not this method, reports completion to the listener.
        accessoryModule.disconnectFromAccessory(listener);
    }
}
