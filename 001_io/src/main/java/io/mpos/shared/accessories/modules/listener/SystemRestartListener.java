package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * The outcome of restarting the accessory.
 */
public interface SystemRestartListener {

    void success(Accessory accessory);

    void failure(Accessory accessory, MposError error);
}
