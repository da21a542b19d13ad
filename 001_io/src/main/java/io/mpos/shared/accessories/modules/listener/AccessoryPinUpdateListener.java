/*
 * Callbacks for a PIN entry subscription: success or failure reports the subscription itself,
 * while update carries each PIN event with the current try count.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.events.AccessoryPinEvent;

/**
 * Subscription to the PIN entry on the accessory.
 */
public interface AccessoryPinUpdateListener {

    void success(Accessory accessory);

    void failure(Accessory accessory, MposError error);

    void update(Accessory accessory, AccessoryPinEvent pinEvent, int currentTry);
}
