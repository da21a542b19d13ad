package io.mpos.shared.paymentdetails;

/**
 * A verification method the card asked for that was skipped.
 */
public enum BypassedVerificationMethod {
    PIN
}
