/*
 * Fifth step of the connect setup chain: it stores the battery state and level given when the
 * subscription succeeds, then attaches to card status updates. Later battery updates keep the
 * accessory's battery fields current and are posted on the event bus. A failure ends the chain
 * through the final listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryBatteryStateChangedBusEvent;

final class BatteryStatusSetupListener implements AccessoryBatteryStatusUpdateListener
{
    private SuccessFailureListener listener;

    BatteryStatusSetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        accessory = paymentAccessory;
        this.listener = listener;
    }

    public final void success(Accessory accessory, AccessoryBatteryState accessoryBatteryState, int batteryLevel)
    {
        // The initial state is stored before the next step starts, so the accessory reports a
        // battery state from the moment it is connected.
        this.accessory.mAccessoryBatteryState = accessoryBatteryState;
        this.accessory.mBatteryLevel = batteryLevel;
        this.accessory.mStatusModule.attachToCardStatusUpdates(new CardStatusSetupListener(this.accessory, listener));
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }

    public final void update(Accessory accessory, AccessoryBatteryState accessoryBatteryState, int batteryLevel)
    {
        // Fields are updated before the event is posted, so a bus subscriber reading the accessory
        // sees the new level.
        this.accessory.mAccessoryBatteryState = accessoryBatteryState;
        this.accessory.mBatteryLevel = batteryLevel;
        BusProvider.getInstance().post(new AccessoryBatteryStateChangedBusEvent(accessory, accessoryBatteryState, batteryLevel));
    }

    private MiuraPaymentAccessory accessory;
}
