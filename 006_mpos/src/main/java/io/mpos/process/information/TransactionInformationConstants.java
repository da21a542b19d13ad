package io.mpos.process.information;

import io.mpos.transactionprovider.TransactionInformation;

/**
 * The transaction information an accessory display shows: the default screen, or the screen with
 * the contactless lights drawn on the display.
 */
public enum TransactionInformationConstants implements TransactionInformation {
    DEFAULT,
    LIGHTS_DISPLAY
}
