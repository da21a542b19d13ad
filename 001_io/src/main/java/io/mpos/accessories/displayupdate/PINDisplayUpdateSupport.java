package io.mpos.accessories.displayupdate;

import io.mpos.paymentdetails.PinInformation;

/**
 * Display update support of a PIN entry, carrying the PIN information.
 */
public interface PINDisplayUpdateSupport extends DisplayUpdateSupport {

    PinInformation getPinInformation();
}
