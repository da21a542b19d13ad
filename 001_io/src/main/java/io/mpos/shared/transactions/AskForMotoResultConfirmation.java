package io.mpos.shared.transactions;

/**
 * The combined outcome of the MOTO data checks, which the merchant is asked to confirm.
 */
public enum AskForMotoResultConfirmation {
    ALL_MATCH,
    CVV_MATCH_ONLY,
    ADDRESS_MATCH_ONLY,
    NO_DATA_MATCHES,
    DATA_NOT_CHECKED
}
