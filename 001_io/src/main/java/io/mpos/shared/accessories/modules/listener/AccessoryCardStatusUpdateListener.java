package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.errors.MposError;

/**
 * Subscription to the card slot of the accessory: the current state on success, then every update.
 */
public interface AccessoryCardStatusUpdateListener {

    void success(Accessory accessory, AccessoryCardEvent cardEvent);

    void failure(Accessory accessory, MposError error);

    void update(Accessory accessory, AccessoryCardEvent cardEvent);
}
