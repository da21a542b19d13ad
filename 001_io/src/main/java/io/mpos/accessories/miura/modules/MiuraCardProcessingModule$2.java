package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.handlers.callbacks.ChainOperationCallback;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Completion callback for online authorization. The handler is removed from the chain on both
 * outcomes, then the listener gets the same transaction that was handed to
 * continueTransactionWithOnlineAuthorization. A null listener is skipped.
 */
final class MiuraCardProcessingModule$2 implements ChainOperationCallback {
    private CardProcessingContinueTransactionListener listener;
    private DefaultTransaction transaction;
    private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;


    MiuraCardProcessingModule$2(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, CardProcessingContinueTransactionListener listener, DefaultTransaction transaction) {
        this.module = module;
        this.listener = listener;
        this.transaction = transaction;
    }

    @Override
    public final void onSucceeded(ChainHandler handler) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        if (listener != null) {
            listener.success(module.mAccessory, transaction);
        }
    }

    @Override
    public final void onFailed(ChainHandler handler, MposError error) {
        ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
        if (listener != null) {
            listener.failure(module.mAccessory, transaction, error);
        }
    }
}
