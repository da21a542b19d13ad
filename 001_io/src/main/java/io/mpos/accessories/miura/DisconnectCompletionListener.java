/*
 * Passes the communication module's disconnect result to the accessory, which notifies the pending
 * disconnect caller at most once; it races with the DISCONNECTED state change, and whichever
 * arrives first wins.
 */
package io.mpos.accessories.miura;

import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class DisconnectCompletionListener implements SuccessFailureListener
{
    private MiuraPaymentAccessory accessory;

    DisconnectCompletionListener(MiuraPaymentAccessory paymentAccessory)
    {
        accessory = paymentAccessory;
    }

    public final void onSuccess(Object extraInfo)
    {
        // The module's extra info is handed through to the caller's onSuccess.
        accessory.completeDisconnect(extraInfo, null);
    }

    public final void onFailure(MposError error)
    {
        accessory.completeDisconnect(null, error);
    }

    
}
