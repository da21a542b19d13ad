/*
 * Second step of the connect setup chain: it takes the device information reported by the system
 * module, stores it on the accessory and settles the accessory type. For M007 and M010 readers
 * whose software version is high enough, it enables NFC, and for M010 it also adds the contactless
 * requirements. It then asks the security module for the encryption status, passing the same final
 * listener down the chain. Any failure goes straight to that listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class AccessorySetupListener implements SystemGetInformationListener
{
    private SuccessFailureListener listener;

    AccessorySetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        accessory = paymentAccessory;
        this.listener = listener;
    }

    public final void success(Accessory accessory, AccessoryDetails accessoryDetails, AccessoryType accessoryType)
    {
        this.accessory.mAccessoryDetails = accessoryDetails;
        // A reported UNKNOWN keeps the type already set, which is MIURA_SHUTTLE from the
        // constructor unless an earlier setup changed it.
        if(!AccessoryType.UNKNOWN.equals(accessoryType))
            this.accessory.mAccessoryType = accessoryType;
        ((DefaultAccessoryDetails)this.accessory.mAccessoryDetails).setAccessoryType(this.accessory.mAccessoryType);
        // The versions are compared as strings, ignoring case, so the device version must equal or
        // sort after the constant; e.g. "1-30" and "1-31" are eligible.
        if(MiuraPaymentAccessory.MPI_VERSION_EXTENDED_DEVICE_INFO.compareToIgnoreCase(this.accessory.mAccessoryDetails.getSoftwareVersion()) <= 0)
        {
            new StringBuilder("NFC eligible, current MPI version= ").append(this.accessory.mAccessoryDetails.getSoftwareVersion()).append(" required=").append(MiuraPaymentAccessory.MPI_VERSION_EXTENDED_DEVICE_INFO);
            if(this.accessory.mAccessoryType == AccessoryType.MIURA_M007 || this.accessory.mAccessoryType == AccessoryType.MIURA_M010)
                this.accessory.mPaymentAccessoryFeatures.add(PaymentAccessoryFeatures.NFC);
            // Only M010 gets these requirements; an M007 gets NFC without them.
            if(this.accessory.mAccessoryType == AccessoryType.MIURA_M010)
            {
                this.accessory.mPaymentAccessoryRequirements.add(PaymentAccessoryRequirement.MANUAL_NFC_ACTIVATION);
                this.accessory.mPaymentAccessoryRequirements.add(PaymentAccessoryRequirement.CONTACTLESS_ONLY_WORKAROUND);
            }
        } else
        {
            new StringBuilder("NFC not eligible, current MPI version= ").append(this.accessory.mAccessoryDetails.getSoftwareVersion()).append(" required=").append(MiuraPaymentAccessory.MPI_VERSION_EXTENDED_DEVICE_INFO);
        }
        // Encryption status is the next step, and the final listener is passed on so any later
        // failure or the final success reaches it.
        this.accessory.mSecurityModule.getEncryptionStatus(new EncryptionStatusSetupListener(this.accessory, listener));
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }

    private MiuraPaymentAccessory accessory;
}
