/*
 * One success and failure pair for provisioning. Both callbacks carry the accessory, and the
 * failure also carries the error.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * Callbacks for provisioning an accessory.
 */
public interface AccessoryProvisionListener extends MposListener {
    void onAccessoryProvisionSuccess(Accessory accessory);
    void onAccessoryProvisionFailure(Accessory accessory, MposError error);
}
