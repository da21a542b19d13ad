/*
 * First step of the connect setup chain: after the system module initializes the device, it
 * requests the device information and passes on the final listener. A failure goes straight to
 * that listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class SystemInitializeSetupListener implements SystemInitializeListener
{
    private MiuraPaymentAccessory accessory;
    private SuccessFailureListener listener;

    SystemInitializeSetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        accessory = paymentAccessory;
        this.listener = listener;
    }

    public final void success(Accessory accessor)
    {
        // The device information is read only after a successful initialization; the
        // AccessorySetupListener step then applies it.
        this.accessory.mSystemModule.getInformation(new AccessorySetupListener(this.accessory, listener));
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }


}
