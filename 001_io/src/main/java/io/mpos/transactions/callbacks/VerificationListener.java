package io.mpos.transactions.callbacks;

/**
 * Hears whether the merchant verified the customer's signature or identity.
 */
public interface VerificationListener {

    void success(boolean verified);
}
