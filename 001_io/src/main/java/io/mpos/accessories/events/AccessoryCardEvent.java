package io.mpos.accessories.events;

/**
 * A change of the card slot of an accessory.
 */
public enum AccessoryCardEvent {
    UNKNOWN,
    INSERTED,
    REMOVED
}
