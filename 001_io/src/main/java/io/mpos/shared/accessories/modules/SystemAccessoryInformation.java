package io.mpos.shared.accessories.modules;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;

/**
 * The details and the type an accessory reported about itself.
 */
public class SystemAccessoryInformation {

    private final AccessoryDetails mAccessoryDetails;
    private final AccessoryType mAccessoryType;

    public SystemAccessoryInformation(AccessoryDetails accessoryDetails, AccessoryType accessoryType) {
        mAccessoryDetails = accessoryDetails;
        mAccessoryType = accessoryType;
    }

    public AccessoryDetails getAccessoryDetails() {
        return mAccessoryDetails;
    }

    public AccessoryType getAccessoryType() {
        return mAccessoryType;
    }
}
