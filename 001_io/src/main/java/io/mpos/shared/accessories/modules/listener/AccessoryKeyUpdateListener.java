/*
 * Callbacks for a key subscription: success or failure reports whether subscribing worked, and
 * update delivers each pressed key as an AccessoryKeyEvent.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.errors.MposError;

/**
 * Subscription to the keys pressed on the accessory.
 */
public interface AccessoryKeyUpdateListener {

    void success(Accessory accessory);

    void failure(Accessory accessory, MposError error);

    void update(Accessory accessory, AccessoryKeyEvent keyEvent);
}
