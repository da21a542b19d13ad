/*
 * Seventh step of the connect setup chain: once key press updates are attached it moves on to PIN
 * updates. Each later key press is posted on the event bus, and a failure ends the chain through
 * the final listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryKeyPressedBusEvent;

final class KeyPressedSetupListener implements AccessoryKeyUpdateListener
{
    private SuccessFailureListener listener;

    KeyPressedSetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        accessory = paymentAccessory;
        this.listener = listener;
    }

    public final void success(Accessory accessory)
    {
        // PIN updates are the last subscription before the idle screen is shown.
        this.accessory.mStatusModule.attachToPinUpdates(new PinSetupListener(this.accessory, listener));
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }

    public final void update(Accessory accessory, AccessoryKeyEvent accessoryKeyEvent)
    {
        // Key events only go to the bus; no accessory state is changed here.
        BusProvider.getInstance().post(new AccessoryKeyPressedBusEvent(accessory, accessoryKeyEvent));
    }

    private MiuraPaymentAccessory accessory;
}
