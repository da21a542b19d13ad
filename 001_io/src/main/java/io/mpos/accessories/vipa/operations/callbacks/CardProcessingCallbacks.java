/*
 * Adapts card-processing callbacks from VIPA handlers to the module's
 * CardProcessingStartTransactionListener, adding the payment accessory to each forwarded call.
 * Callbacks that carry a handler end that handler's step: they first remove it from the chain,
 * then forward the outcome. onlineAuthorization and the two boolean questions forward at once, and
 * the questions return the listener's answer. requestPin shows the PIN prompt through
 * PinDisplayHandler and asks the module for the PIN. On success it stores the PIN and MAC data and
 * KSNs in the transaction's ICC information before asking for online authorization.
 */
package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaPaymentAccessory;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.flow.processing.PinDisplayHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;

public final class CardProcessingCallbacks implements CardProcessingListener {
    private AbstractCardProcessingModule module;
    /**
     * Receives every forwarded outcome and answers the boolean questions.
     */
    CardProcessingStartTransactionListener startListener;
    private VipaPaymentAccessory accessory;
    private VipaAccessoryHandlerChain chain;
    private PinDisplayHandler pinDisplayHandler;

    public CardProcessingCallbacks(final AbstractCardProcessingModule moduleArg, CardProcessingStartTransactionListener startTransactionListener, VipaPaymentAccessory vipaPaymentAccessory, VipaAccessoryHandlerChain vipaAccessoryHandlerChain, PinDisplayHandler pinDisplayHandler) {
        this.module = moduleArg;
        this.startListener = startTransactionListener;
        this.accessory = vipaPaymentAccessory;
        this.chain = vipaAccessoryHandlerChain;
        this.pinDisplayHandler = pinDisplayHandler;
    }

    @Override
    public final void onAlternativeCard(VipaHandler handler, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation information) {
        // Removing first means the chain no longer holds the finished handler when the listener
        // reacts to the outcome.
        chain.removeHandler(handler);
        startListener.alternativeCard(accessory, transaction, cardType, information);
    }

    @Override
    public final void onApproved(VipaHandler handler, DefaultTransaction transaction) {
        chain.removeHandler(handler);
        startListener.approved(accessory, transaction);
    }

    /**
     * No handler is given here, so nothing is removed and the step stays on the chain.
     */
    @Override
    public final void onlineAuthorization(DefaultTransaction transaction) {
        startListener.onlineAuthorization(accessory, transaction);
    }

    /**
     * Runs outside the handler chain: the module's PIN callbacks are forwarded without removing
     * any handler.
     */
    @Override
    public final void requestPin(DefaultTransaction transaction) {
        pinDisplayHandler.requestPin(transaction);

        module.requestPIN(transaction, true, new CardProcessingRequestPINListener() {
            @Override
            public final void success(PaymentAccessory accessory, DefaultTransaction transaction, byte[] pinData, byte[] pinKsn, byte[] macData, byte[] macKsn) {
                // The wrapper exposes the ICC information of the payment details, and the four
                // values below are written into it.
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
                IccInformation iccInformation = iccWrapper.getIccInformation();

                // Each byte array is stored as the string ByteHelper.toHexShortString makes from
                // it.
                iccInformation.setPinData(ByteHelper.toHexShortString(pinData));
                iccInformation.setPinKSN(ByteHelper.toHexShortString(pinKsn));
                iccInformation.setMacData(ByteHelper.toHexShortString(macData));
                iccInformation.setMacKSN(ByteHelper.toHexShortString(macKsn));

                // Here accessory is the PIN callback's parameter, which hides the field of the
                // same name, so the PIN module's accessory is forwarded.
                startListener.onlineAuthorization(accessory, transaction);
            }

            @Override
            public final void cancel(PaymentAccessory accessory, DefaultTransaction transaction) {
                // A user cancel during PIN entry is reported as a cancellation with USER_CANCELED,
                // not as a failure.
                startListener.cancel(accessory, transaction, AbstractCardProcessingModule.CancelReason.USER_CANCELED);
            }

            @Override
            public final void bypass(PaymentAccessory accessory, DefaultTransaction transaction) {
                // A PIN bypass also ends as a cancellation, with reason USER_OPTED_OUT.
                startListener.cancel(accessory, transaction, AbstractCardProcessingModule.CancelReason.USER_OPTED_OUT);
            }

            @Override
            public final void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError error) {
                startListener.failure(accessory, transaction, error);
            }
        });
    }

    @Override
    public final boolean continueAfterIdentification(DefaultTransaction transaction) {
        // The listener's answer is returned unchanged to the handler that asked, with the
        // accessory added.
        return startListener.continueAfterIdentification(accessory, transaction);
    }

    @Override
    public final void onIdentified(VipaHandler handler, DefaultTransaction transaction) {
        chain.removeHandler(handler);
        startListener.identified(accessory, transaction);
    }

    @Override
    public final boolean dccSelection(DefaultTransaction transaction) {
        return startListener.dccSelection(accessory, transaction);
    }

    @Override
    public final void onDeclined(VipaHandler handler, DefaultTransaction transaction) {
        chain.removeHandler(handler);
        startListener.declined(accessory, transaction);
    }

    @Override
    public final void onCancel(VipaHandler handler, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
        chain.removeHandler(handler);
        startListener.cancel(accessory, transaction, cancelReason);
    }

    @Override
    public final void onEmvError(VipaHandler handler, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        chain.removeHandler(handler);
        startListener.emvError(accessory, transaction, emvErrorType, fallbackStatus);
    }

    @Override
    public final void onFailure(VipaHandler handler, DefaultTransaction transaction, MposError error) {
        chain.removeHandler(handler);
        startListener.failure(accessory, transaction, error);
    }
}
