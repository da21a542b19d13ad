package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.List;

/**
 * Callbacks for one card transaction on a payment accessory. Each method receives the accessory
 * and transaction it concerns, so an implementation needs no stored reference to either.
 */
public interface CardProcessingStartTransactionListener {

    void approved(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    void declined(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction, List<ApplicationInformation> applications);

    void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason);

    /**
     * The error type and fallback status come as a pair, both as enums of
     * AbstractCardProcessingModule.
     */
    void emvError(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus);

    void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation pinInformation, String[] displayText);

    /**
     * Unlike the notification methods, this one and dccSelection return a value, so an
     * implementation must give an answer rather than only record the event.
     */
    boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    void identified(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    // The 002 generation's listeners know no currency conversion step: they decline it, as the 001
    // workflows do.
    default boolean dccSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
        return false;
    }

    void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError error);

    // A listener answers one of the two alternativeCard forms: the 001 generation's form without the
    // flag, or the later one with it. Each form passes on to the other, so a caller may use either.
    default void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
        alternativeCard(paymentAccessory, transaction, cardType, magstripeInformation, false);
    }

    default void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation, boolean informationQueriedFromPaymentCard) {
        alternativeCard(paymentAccessory, transaction, cardType, magstripeInformation);
    }

    // The 001 generation's card modules never ask for a manual application selection.
    default void manualApplicationSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction) { }
}
