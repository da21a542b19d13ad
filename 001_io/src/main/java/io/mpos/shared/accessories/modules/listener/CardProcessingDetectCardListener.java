/*
 * Callbacks for waiting on a card: success gives the detected card type with magstripe
 * information, cancel gives a CancelReason, and failure gives an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;

/**
 * The outcome of waiting for a card to be presented.
 */
public interface CardProcessingDetectCardListener {

    /**
     * CardType and CancelReason are nested in AbstractCardProcessingModule, so this listener
     * depends on that module class.
     */
    void success(PaymentAccessory accessory, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation);

    void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason);

    void failure(PaymentAccessory accessory, MposError error);
}
