package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.handlers.callbacks.ChainOperationCallback;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

/**
 * Callback for the idle screen. The handler leaves the chain on both outcomes before the listener
 * is told. Unlike the text callback, this one allows a null listener.
 */
final class MiuraDisplayModule$2 implements ChainOperationCallback {
    private DisplayIdleScreenListener idleScreenListener;
    private io.mpos.accessories.miura.modules.MiuraDisplayModule module;
    
    MiuraDisplayModule$2(io.mpos.accessories.miura.modules.MiuraDisplayModule module, DisplayIdleScreenListener listener) {
        this.module = module;
        this.idleScreenListener = listener;
    }

    @Override
    public final void onSucceeded(ChainHandler handler) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        if (idleScreenListener != null) {
            idleScreenListener.success(module.mAccessory);
        }
    }

    @Override
    public final void onFailed(ChainHandler handler, MposError error) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        if (idleScreenListener != null) {
            idleScreenListener.failure(module.mAccessory, error);
        }
    }

}
