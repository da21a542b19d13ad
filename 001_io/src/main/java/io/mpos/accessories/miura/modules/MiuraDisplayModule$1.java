package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.handlers.callbacks.ChainOperationCallback;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/**
 * Callback for displayText. It removes the handler, then reports success with the text that was
 * shown, or reports the error. The listener is called without a null check, so displayText needs a
 * non-null listener.
 */
final class MiuraDisplayModule$1 implements ChainOperationCallback {
    private GenericOperationSuccessFailureListener displayListener;
    private String[] displayText;
    private io.mpos.accessories.miura.modules.MiuraDisplayModule module;
    
    MiuraDisplayModule$1(io.mpos.accessories.miura.modules.MiuraDisplayModule module, final GenericOperationSuccessFailureListener listener, String[] text) {
        this.module = module;
        this.displayListener = listener;
        this.displayText = text;
    }
    
    @Override
    public final void onSucceeded(ChainHandler handler) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        displayListener.onOperationSuccess(module.mAccessory, displayText);
    }

    @Override
    public final void onFailed(ChainHandler handler, MposError error) {
		((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
		displayListener.onOperationFailure(module.mAccessory, error);
	}

}
