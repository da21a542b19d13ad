package io.mpos.accessories.components.barcode;

/**
 * Whether the scanner stops after one barcode or keeps scanning.
 */
public enum BarcodeScanMode {
    SINGLE,
    CONTINUOUS
}
