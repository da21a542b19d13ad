package io.mpos.accessories.components;

/**
 * A component of an accessory.
 */
public enum AccessoryComponentType {
    CARD,
    INTERACTION,
    PRINTER,
    TIPPING,
    BARCODE_SCANNER
}
