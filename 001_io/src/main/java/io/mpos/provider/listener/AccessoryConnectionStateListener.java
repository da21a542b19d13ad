/*
 * Callbacks come in success and failure pairs for three operations: connecting, cancelling a
 * connect, and disconnecting.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * Callbacks for connecting to, and disconnecting from, an accessory.
 */
public interface AccessoryConnectionStateListener extends MposListener {
    void onAccessoryConnectSuccess(Accessory accessory);
    /**
     * Unlike the other failure callbacks, a connect failure carries only the error and no
     * accessory.
     */
    void onAccessoryConnectFailure(MposError error);
    void onAccessoryCancelConnectSuccess(Accessory accessory);
    void onAccessoryCancelConnectFailure(Accessory accessory, MposError error);
    void onAccessoryDisconnectSuccess(Accessory accessory);
    void onAccessoryDisconnectFailure(Accessory accessory, MposError error);
}
