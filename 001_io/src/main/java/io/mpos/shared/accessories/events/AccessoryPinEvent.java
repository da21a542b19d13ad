package io.mpos.shared.accessories.events;

/**
 * A step of the PIN entry on an accessory.
 */
public enum AccessoryPinEvent {
    UNKNOWN,
    DIGITS_CHANGED,
    OK,
    INCORRECT,
    LAST_TRY,
    ENTRY_ERROR,
    ENTRY_COMPLETED
}
