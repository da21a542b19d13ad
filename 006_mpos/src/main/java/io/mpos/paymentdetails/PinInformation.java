/*
 * Exposes PIN status and digit count.
 */
package io.mpos.paymentdetails;

public interface PinInformation {
    PinInformationStatus getStates();
    int getDigits();
}
