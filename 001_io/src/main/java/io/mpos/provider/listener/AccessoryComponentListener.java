package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;

/**
 * Callbacks for events of an accessory's components: battery, card slot and keys.
 */
public interface AccessoryComponentListener extends MposListener {
    void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevel);
    void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent cardEvent);
    void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent keyEvent);
}
