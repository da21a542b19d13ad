package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;

/**
 * Hears when an accessory of the accessory module connects or disconnects.
 */
public interface AccessoryModuleConnectionStateChangeListener {

    void onAccessoryConnectionStateChanged(Accessory accessory);
}
