package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;

/**
 * The outcome of waiting for the card to be removed.
 */
public interface CardProcessingRemoveCardListener {

    void success(PaymentAccessory accessory);

    void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason);

    void failure(PaymentAccessory accessory, MposError error);
}
