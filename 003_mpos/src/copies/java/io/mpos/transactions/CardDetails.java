/*
 * Read-only view of the card used in a transaction, covering masked number, holder name,
 * fingerprint, scheme, and expiry month and year as ints.
 */
package io.mpos.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;

public interface CardDetails {
    String getMaskedCardNumber();

    String getCardHolderName();

    String getFingerprint();
    
    PaymentDetailsScheme getScheme();

    int getExpiryMonth();

    int getExpiryYear();
}
