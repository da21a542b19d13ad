package io.mpos.accessories.payment.listener;

import io.mpos.errors.MposError;

/**
 * The outcome of a display action (e.g. showing the idle screen) on a payment accessory.
 */
public interface PaymentAccessoryDisplayActionListener {

    void success();

    void failure(MposError error);
}
