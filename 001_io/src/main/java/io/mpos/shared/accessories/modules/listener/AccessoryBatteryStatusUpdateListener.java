package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.errors.MposError;

/**
 * Subscription to the battery of the accessory: the current state on success, then every update.
 */
public interface AccessoryBatteryStatusUpdateListener {

    void success(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevel);

    void failure(Accessory accessory, MposError error);

    void update(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevel);
}
