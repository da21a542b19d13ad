/*
 * Callbacks for reading the encryption state: success hands over the EncryptionDetails read from
 * the accessory, failure an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;

/**
 * The encryption state read from the accessory.
 */
public interface EncryptionGetStatusListener {

    void success(Accessory accessory, EncryptionDetails encryptionDetails);

    void failure(Accessory accessory, MposError error);
}
