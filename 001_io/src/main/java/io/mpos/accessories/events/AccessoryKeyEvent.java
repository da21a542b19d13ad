package io.mpos.accessories.events;

/**
 * A key pressed on an accessory.
 */
public enum AccessoryKeyEvent {
}
