package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;

/**
 * The outcome of activating the encryption keys on the accessory.
 */
public interface EncryptionActivateListener {

    void success(Accessory accessory, EncryptionDetails encryptionDetails, boolean finished);

    void failure(Accessory accessory, MposError error);
}
