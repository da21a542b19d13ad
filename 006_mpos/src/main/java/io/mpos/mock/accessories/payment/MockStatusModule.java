/*
 * Stands in for the accessory status module in the mock setup. Each attach method accepts its
 * listener and returns without storing it, so this class keeps no listeners and sends no status,
 * card, battery, key, PIN or interaction updates.
 */
package io.mpos.mock.accessories.payment;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryInteractionUpdateEventListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

public class MockStatusModule extends AbstractStatusModule {

    /**
     * Only hands the accessory to the base class; the module keeps no state of its own.
     */
    public MockStatusModule(PaymentAccessory mAccessory) {
        super(mAccessory);
    }

    @Override
    public void attachToAccessoryStatusUpdates(AccessoryStatusUpdateListener accessoryStatusUpdateListener) {
    }

    @Override
    public void attachToCardStatusUpdates(AccessoryCardStatusUpdateListener cardStatusUpdateListener) {
    }

    @Override
    public void attachToBatteryStatusUpdates(AccessoryBatteryStatusUpdateListener batteryStatusUpdateListener) {
    }

    @Override
    public void attachToKeyPressedUpdates(AccessoryKeyUpdateListener keyUpdateListener) {
    }

    @Override
    public void attachToPinUpdates(AccessoryPinUpdateListener pinUpdateListener) {
    }

    /**
     * Same empty behavior for interaction events, so a listener attached here receives nothing
     * from this class.
     */
    public void attachToInteractionEventsUpdates(AccessoryInteractionUpdateEventListener interactionEventListener) {
    }
}
