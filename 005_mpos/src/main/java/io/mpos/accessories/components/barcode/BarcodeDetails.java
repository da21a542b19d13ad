package io.mpos.accessories.components.barcode;

/**
 * A scanned barcode.
 */
public interface BarcodeDetails {

    String getBarcode();
}
