package io.sydatra.payserver.server.service.sdk;

import io.mpos.transactionprovider.AccessoryDisconnectListener;

/**
 * The accessory side of an SDK provider, through which its connected device is released.
 */
public interface SdkAccessoryModuleProvider {
    void disconnectDevice(AccessoryDisconnectListener listener);
}
