/*
 * Accepts subscriptions to accessory, card, battery, key and PIN status updates and ignores them.
 * No listener is stored, so a subscriber never receives an update from this module.
 */
package io.mpos.mock.accessory.cardprocessing;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

public final class MockStatusModule extends AbstractStatusModule {
    public MockStatusModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void attachToAccessoryStatusUpdates(AccessoryStatusUpdateListener listener) {

    }

    @Override
    public void attachToCardStatusUpdates(AccessoryCardStatusUpdateListener listener) {

    }

    @Override
    public void attachToBatteryStatusUpdates(AccessoryBatteryStatusUpdateListener listener) {

    }

    @Override
    public void attachToKeyPressedUpdates(AccessoryKeyUpdateListener listener) {

    }

    @Override
    public void attachToPinUpdates(AccessoryPinUpdateListener listener) {

    }
}
