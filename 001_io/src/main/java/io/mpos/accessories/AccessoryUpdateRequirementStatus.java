package io.mpos.accessories;

/**
 * Whether an update of an accessory is available and required.
 */
public enum AccessoryUpdateRequirementStatus {
    NO_UPDATE_AVAILABLE,
    UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD,
    UPDATE_AVAILABLE_AND_REQUIRED
}
