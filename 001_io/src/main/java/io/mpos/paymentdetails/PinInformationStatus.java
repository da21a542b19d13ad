package io.mpos.paymentdetails;

/**
 * Progress of the PIN entry on the reader.
 */
public enum PinInformationStatus {
    STARTED,
    UPDATED,
    COMPLETED,
    INCORRECT,
    LAST_TRY
}
