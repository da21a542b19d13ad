/*
 * Third step of the connect setup chain: it stores the encryption details read from the security
 * module, then attaches to accessory status updates. A failure ends the chain through the final
 * listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class EncryptionStatusSetupListener implements EncryptionGetStatusListener
{
    private SuccessFailureListener listener;

    EncryptionStatusSetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        accessory = paymentAccessory;
        this.listener = listener;
    }

    public final void success(Accessory accessory, EncryptionDetails encryptionDetails)
    {
        // Stored before moving on, so the details are available even if a later setup step fails.
        this.accessory.mEncryptionDetails = encryptionDetails;
        new StringBuilder("encryption details generic=").append(this.accessory.mEncryptionDetails.getGenericState()).append(" sred=").append(this.accessory.mEncryptionDetails.getSredState()).append(" pin=").append(this.accessory.mEncryptionDetails.getPinState());
        // The final listener is passed on unchanged, so every later step reports to the same
        // place.
        this.accessory.mStatusModule.attachToAccessoryStatusUpdates(new AccessoryStatusSetupListener(this.accessory, listener));
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }

    private MiuraPaymentAccessory accessory;
}
