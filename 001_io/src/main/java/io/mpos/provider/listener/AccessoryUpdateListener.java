/*
 * Two success and failure pairs, one for installing an update and one for checking for one. Every
 * callback carries the accessory.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;

/**
 * Callbacks for checking for, and installing, an update of an accessory.
 */
public interface AccessoryUpdateListener extends MposListener {
    void onAccessoryUpdateSuccess(Accessory accessory);
    void onAccessoryUpdateFailure(Accessory accessory, MposError error);
    /**
     * A successful check delivers its result as an AccessoryUpdateRequirement.
     */
    void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement requirement);
    void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error);
}
