package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.PinRequestHandler;
import io.mpos.accessories.miura.handlers.PinRequestResult;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelBypassFailureListener;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Handles the four PIN outcomes: success, cancel, bypass and failure. Each branch removes the
 * handler from the chain first, then calls the listener with the original transaction. No branch
 * checks for null, so pinListener must be set.
 */
final class MiuraCardProcessingModule$6 implements GenericOperationSuccessCancelBypassFailureListener {
    private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;
    private CardProcessingRequestPINListener pinListener;
    private DefaultTransaction transaction;

    MiuraCardProcessingModule$6(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, CardProcessingRequestPINListener pinListener, DefaultTransaction transaction) {
        this.module = module;
        this.pinListener = pinListener;
        this.transaction = transaction;
    }

    @Override
    public final void onOperationSuccess(Object o, Object result) {
        // The casts assume the handler passes itself as o and a PinRequestResult as result.
        // Anything else throws ClassCastException.
        PinRequestHandler pinRequestHandler = (PinRequestHandler)o;
        PinRequestResult pinInfo = (PinRequestResult)result;
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(pinRequestHandler);
        // Only the encrypted PIN block is handed on, together with the key serial number, format
        // and length that go with it.
        pinListener.success(module.mAccessory, transaction, pinInfo.getEncryptedPinBlock(), pinInfo.getKeySerialNumber(), pinInfo.getPinFormat(), pinInfo.getPinLength());
    }

    @Override
    public final void onOperationCancel(Object o) {
        PinRequestHandler pinRequestHandler = (PinRequestHandler)o;
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(pinRequestHandler);
        pinListener.cancel(module.mAccessory, transaction);
    }

    @Override
    public final void onOperationBypass(Object o) {
        PinRequestHandler pinRequestHandler = (PinRequestHandler)o;
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(pinRequestHandler);
        pinListener.bypass(module.mAccessory, transaction);
    }

    @Override
    public final void onOperationFailure(Object o, MposError error) {
        PinRequestHandler pinRequestHandler = (PinRequestHandler)o;
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(pinRequestHandler);
        pinListener.failure(module.mAccessory, transaction, error);
    }
}
