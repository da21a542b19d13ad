package io.mpos.accessories.components.barcode;

import io.mpos.errors.MposError;

/**
 * The course of a scan: the scanner is ready, a barcode was scanned, or the scan was aborted or
 * failed.
 */
public interface StartScanListener {

    void ready();

    void scan(BarcodeDetails barcodeDetails);

    void aborted();

    void failure(MposError error);
}
