package io.mpos.accessories;

/**
 * The state of the battery of an accessory.
 */
public enum AccessoryBatteryState {
    UNKNOWN,
    CHARGING
}
