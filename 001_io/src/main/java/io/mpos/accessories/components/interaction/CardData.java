package io.mpos.accessories.components.interaction;

/**
 * Card data entered on an accessory.
 */
public interface CardData {

    String getSred();

    String getKsn();

    String getMaskedPan();

    String getExpiryMonth();

    String getExpiryYear();
}
