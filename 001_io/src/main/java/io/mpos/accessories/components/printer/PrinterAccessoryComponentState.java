package io.mpos.accessories.components.printer;

/**
 * The state of the printer of an accessory.
 */
public enum PrinterAccessoryComponentState {
    NORMAL
}
