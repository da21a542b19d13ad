package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.handlers.callbacks.ChainOperationCallback;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;

/**
 * Completion callback for card removal. The handler leaves the chain on both outcomes before
 * notifying. The listener gets only the accessory, plus the error on failure, and no transaction.
 * A null listener is ignored.
 */
final class MiuraCardProcessingModule$4 implements ChainOperationCallback {
    private CardProcessingRemoveCardListener listener;
    private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;

    MiuraCardProcessingModule$4(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, final CardProcessingRemoveCardListener listener) {
        this.module = module;
        this.listener = listener;
    }

    @Override
    public final void onSucceeded(ChainHandler handler) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        if (listener != null) {
            listener.success(module.mAccessory);
        }
    }

    @Override
    public final void onFailed(ChainHandler handler, MposError error) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        if (listener != null) {
            listener.failure(module.mAccessory, error);
        }
    }
}
