/*
 * Abstract module through which listeners subscribe to five kinds of accessory updates: overall
 * status, card slot, battery, key presses and PIN entry. Each attach method takes its own listener
 * type, and no detach method is declared here.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

/**
 * Subscriptions to the status of an accessory: its state, card slot, battery, keys and PIN entry.
 */
public abstract class AbstractStatusModule extends AbstractModule {

    public AbstractStatusModule(PaymentAccessory accessory) {
        super(accessory);
    }

    /**
     * Each call registers a listener for updates and returns nothing, so status is only ever seen
     * through the listener.
     */
    public abstract void attachToAccessoryStatusUpdates(AccessoryStatusUpdateListener listener);

    public abstract void attachToCardStatusUpdates(AccessoryCardStatusUpdateListener listener);

    public abstract void attachToBatteryStatusUpdates(AccessoryBatteryStatusUpdateListener listener);

    public abstract void attachToKeyPressedUpdates(AccessoryKeyUpdateListener listener);

    public abstract void attachToPinUpdates(AccessoryPinUpdateListener listener);
}
