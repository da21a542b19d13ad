package io.sydatra.payserver.server.service.resource;

import io.sydatra.payserver.server.service.sdk.SdkAccessoryModuleProvider;

/**
 * Whether a device is connected, and through which SDK accessory module provider. It starts
 * disconnected.
 */
public class DeviceConnection {
    private SdkAccessoryModuleProvider sdkAccessoryModuleProvider;

    public boolean isConnected() {
        return sdkAccessoryModuleProvider != null;
    }

    public SdkAccessoryModuleProvider getSdkAccessoryModuleProvider() {
        return sdkAccessoryModuleProvider;
    }

    public void setConnectedVia(SdkAccessoryModuleProvider sdkAccessoryModuleProvider) {
        this.sdkAccessoryModuleProvider = sdkAccessoryModuleProvider;
    }

    public void setDisconnected() {
        this.sdkAccessoryModuleProvider = null;
    }
}
