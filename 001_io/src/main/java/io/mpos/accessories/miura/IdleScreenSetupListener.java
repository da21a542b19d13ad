/*
 * Last step of the connect setup chain: it reports the result of showing the idle screen to the
 * final listener, so its success means every setup step has succeeded.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class IdleScreenSetupListener implements DisplayIdleScreenListener
{
    private SuccessFailureListener listener;


    IdleScreenSetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        this.listener = listener;
    }

    public final void success(Accessory accessory)
    {
        // Only this success path reaches the final onSuccess and completes the connect.
        listener.onSuccess(null);
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }

}
