package io.mpos.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;

/**
 * CardDetails contains details of the card used for the payment.
 *
 */
public interface CardDetails {

    /**
     * Returns the masked version of the card number.
     */
    String getMaskedCardNumber();

    /**
     * Returns the card number.
     */
    String getCardNumber();

    /**
     * Returns the name of the card holder.
     */
    String getCardHolderName();

    /**
     * Returns the scheme used for the payment.
     */
    PaymentDetailsScheme getScheme();

    /**
     * Returns the card's expiration month.
     */
    int getExpiryMonth();

    /**
     * Returns the card's expiration year.
     */
    int getExpiryYear();

    /**
     * Returns the card-specific Track 1 data.
     */
    String getTrack1();

    /**
     * Returns the card-specific Track 2 data.
     */
    String getTrack2();

    /**
     * Returns the card-specific Track 3 data.
     */
    String getTrack3();

    /**
     * Returns the fingerprint hash of the card details.
     */
    String getFingerprint();
}
