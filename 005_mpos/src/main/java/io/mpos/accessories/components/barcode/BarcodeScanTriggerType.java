package io.mpos.accessories.components.barcode;

/**
 * What starts a scan of the barcode scanner.
 */
public enum BarcodeScanTriggerType {
    BUTTON_PRESSED
}
