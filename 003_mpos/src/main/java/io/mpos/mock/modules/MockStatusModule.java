/*
 * Status module for the mock accessory. It accepts every kind of update listener (accessory
 * status, card, battery, key presses and PIN) and drops it without storing or calling it. Callers
 * that attach here never receive an update, so any flow that waits for one of these events gets
 * nothing from this module.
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
     * Hands the accessory to the base module; this class adds no state of its own.
     */
    public MockStatusModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void attachToAccessoryStatusUpdates(AccessoryStatusUpdateListener listener) {
        //do nothing
    }

    @Override
    public void attachToCardStatusUpdates(AccessoryCardStatusUpdateListener updateListener) {
        //do nothing
    }

    @Override
    public void attachToBatteryStatusUpdates(AccessoryBatteryStatusUpdateListener updateListener) {
        //do nothing
    }

    @Override
    public void attachToKeyPressedUpdates(AccessoryKeyUpdateListener listener) {
        //do nothing
    }

    @Override
    public void attachToPinUpdates(AccessoryPinUpdateListener pinUpdateListener) {
        //do nothing
    }

}
