/*
 * Gives a mock payment accessory a status module whose listener registration methods accept a
 * listener but keep no reference to it and never call it, so no accessory, card, battery, key or
 * PIN status update is delivered through this class.
 */
package io.mpos.mock.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;

public class MockStatusModule extends AbstractStatusModule {

    /**
     * Only passes the accessory to AbstractStatusModule; the module keeps no state of its own,
     * since none of its overrides store the listener they receive.
     */
    public MockStatusModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void attachToAccessoryStatusUpdates(AccessoryStatusUpdateListener listener) {
        //not implemented
    }

    @Override
    public void attachToCardStatusUpdates(AccessoryCardStatusUpdateListener listener) {
        //not implemented.
    }

    @Override
    public void attachToBatteryStatusUpdates(AccessoryBatteryStatusUpdateListener listener) {
        //not implemented.
    }

    @Override
    public void attachToKeyPressedUpdates(AccessoryKeyUpdateListener listener) {
        //not implemented.
    }

    @Override
    public void attachToPinUpdates(AccessoryPinUpdateListener listener) {
        //not implemented.
    }
}
