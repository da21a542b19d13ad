package io.mpos.accessories.displayupdate;

/**
 * What a display update of an accessory shows.
 */
public enum DisplayUpdateType {
    TEXT,
    PIN
}
