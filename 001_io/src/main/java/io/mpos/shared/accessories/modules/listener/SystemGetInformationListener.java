/*
 * Callbacks for reading accessory information: success hands over the AccessoryDetails together
 * with the AccessoryType, failure an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.errors.MposError;

/**
 * The details read from the accessory.
 */
public interface SystemGetInformationListener {

    void success(Accessory accessory, AccessoryDetails accessoryDetails, AccessoryType accessoryType);

    void failure(Accessory accessory, MposError error);
}
