/*
 * Fourth step of the connect setup chain: once the status module has attached to accessory state
 * updates, it moves on to battery updates. Each later state change is posted on the event bus for
 * as long as this listener stays attached, and a failure ends the chain through the final
 * listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryStateChangedBusEvent;

final class AccessoryStatusSetupListener implements AccessoryStatusUpdateListener
{
    private SuccessFailureListener listener;

    AccessoryStatusSetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        accessory = paymentAccessory;
        this.listener = listener;
    }

    /**
     * Success here only means the subscription is in place; the chain continues with the battery
     * subscription.
     */
    public final void success(Accessory accessory)
    {
        this.accessory.mStatusModule.attachToBatteryStatusUpdates(new BatteryStatusSetupListener(this.accessory, listener));
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }

    public final void update(Accessory accessory, AccessoryState accessoryState)
    {
        // Posted for every change after setup as well, since the status module keeps this listener
        // as the update target.
        BusProvider.getInstance().post(new AccessoryStateChangedBusEvent(accessory, accessoryState));
    }

    private MiuraPaymentAccessory accessory;
}
