package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * The outcome of initializing the accessory.
 */
public interface SystemInitializeListener {

    void success(Accessory accessory);

    void failure(Accessory accessory, MposError error);
}
