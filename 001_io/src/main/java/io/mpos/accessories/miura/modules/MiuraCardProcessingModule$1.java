package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.handlers.callbacks.CardDetectionCallback;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.paymentdetails.MagstripeInformation;

/**
 * A callback for card detection operations.
 */
final class MiuraCardProcessingModule$1 implements CardDetectionCallback {
    /**
     * May be null; every callback below checks it before notifying.
     */
    private CardProcessingDetectCardListener detectCardListener;
    private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;
    
    MiuraCardProcessingModule$1(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, CardProcessingDetectCardListener listener) {
        this.module = module;
        this.detectCardListener = listener;
    }
    
    /**
     * remove detect card handler from the stack, call cancel Listener.
     */
    @Override
    public final void onDetectionCancelled(ChainHandler handler, AbstractCardProcessingModule.CancelReason reason) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        // The handler is removed first, so the listener always runs with this detection already
        // off the chain.
        if (detectCardListener != null) {
            detectCardListener.cancel(module.mAccessory, reason);
        }
    }

    /**
     * card has been detected: remove card detection handler from chain and call success of listener
     */
    @Override
    public final void onCardDetected(ChainHandler handler, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        // Card type and magstripe information are forwarded exactly as the handler supplied them.
        if (detectCardListener != null) {
            detectCardListener.success(module.mAccessory, cardType, magstripeInformation);
        }
    }

    /**
     * Failure keeps the same order as cancel and success: the handler is removed first, then the
     * error is passed on with the accessory.
     */
    @Override
    public final void onDetectionFailed(ChainHandler handler, MposError error) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        if (detectCardListener != null) {
            detectCardListener.failure(module.mAccessory, error);
        }
    }

}
