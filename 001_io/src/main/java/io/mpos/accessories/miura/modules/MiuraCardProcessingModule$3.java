package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.handlers.callbacks.ChainOperationCallback;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Completion callback for an abort. Both outcomes remove the abort handler before notifying, so a
 * failed abort does not stay queued. The listener receives the transaction passed to
 * abortTransaction. A null listener is skipped.
 */
final class MiuraCardProcessingModule$3 implements ChainOperationCallback {
    private CardProcessingAbortTransactionListener listener;
    private DefaultTransaction transaction;
    private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;

    MiuraCardProcessingModule$3(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, final CardProcessingAbortTransactionListener listener, DefaultTransaction transaction) {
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
