/*
 * Final step of the setup chain that starts when the connection reports CONNECTED: on success it
 * marks accessory setup complete, finishes the pending connect and only then hands the stored
 * state to the base class, while on failure it finishes the connect with the error.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class AccessoryInformationSetupListener implements SuccessFailureListener
{
    private AccessoryConnectionState connectionState;

    AccessoryInformationSetupListener(MiuraPaymentAccessory paymentAccessory, AccessoryConnectionState connectionState)
    {
        accessory = paymentAccessory;
        this.connectionState = connectionState;
    }

    public final void onSuccess(Object extraInfo)
    {
        // The order matters: the connect caller is notified before the base class sees CONNECTED
        // through superConnectionStateChanged, which skips the subclass override so setup does not
        // start again.
        accessory.mCommunicationModule.accessorySetupCompleted();
        accessory.completeConnect(null);
        accessory.superConnectionStateChanged(connectionState);
    }

    public final void onFailure(MposError error)
    {
        accessory.completeConnect(error);
    }

    private MiuraPaymentAccessory accessory;

}
