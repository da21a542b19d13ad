package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.errors.MposError;

/**
 * Subscription to the state of the accessory: success or failure of subscribing, then every update.
 */
public interface AccessoryStatusUpdateListener {

    void success(Accessory accessory);

    void failure(Accessory accessory, MposError error);

    void update(Accessory accessory, AccessoryState accessoryState);
}
