package io.mpos.shared.accessories;

/**
 * Base of the criteria for choosing an accessory of one connection type (e.g. Bluetooth or TCP).
 */
public abstract class AccessoryOptionsFilters {
}
