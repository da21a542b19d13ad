package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import java.util.Map;

/**
 * The data the accessory returns when its encryption is initialized.
 */
public interface EncryptionInitializeListener {

    void success(Accessory accessory, Map<String, Object> data);

    void failure(Accessory accessory, MposError error);
}
