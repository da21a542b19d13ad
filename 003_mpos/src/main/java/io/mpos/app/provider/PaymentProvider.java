/*
 * Declares the backend steps of a payment as abstract void methods; each result goes to the
 * callback or listener passed in, and subclasses supply the calls. The constructor stores the
 * Provider in a protected field for those subclasses. No call order is enforced here.
 */
package io.mpos.app.provider;

import io.mpos.accessory.callback.TransactionResultCallback;
import io.mpos.app.provider.callbacks.CaptureCallback;
import io.mpos.app.provider.callbacks.CompleteCallback;
import io.mpos.app.provider.callbacks.ExecuteCallback;
import io.mpos.app.provider.callbacks.FinalizeCallback;
import io.mpos.app.provider.callbacks.RegisterCallback;
import io.mpos.app.provider.callbacks.TransactionCallback;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Backend services of a payment, for the provider it is made with: register, look up, execute,
 * finalize and complete a transaction, and referenced transactions, refunds and captures.
 */
public abstract class PaymentProvider {

    protected Provider provider;

    public PaymentProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * There are two ways to register: this one from a template and registerTransaction from
     * parameters. Both report to a RegisterCallback.
     */
    public abstract void registerTransactionTemplate(TransactionTemplate transactionTemplate, RegisterCallback callback);

    public abstract void registerTransaction(TransactionParameters transactionParameters, RegisterCallback callback);

    /**
     * Same signature as BaseTransactionProvider.lookupTransaction, with results going to the same
     * TransactionCallback type.
     */
    public abstract void lookupTransaction(String identifier, TransactionCallback callback);

    public abstract void executeTransaction(Transaction transaction, ExecuteCallback callback);

    public abstract void finalizeTransaction(Transaction transaction, FinalizeCallback callback);

    public abstract void completeTransaction(Transaction transaction, CompleteCallback callback);

    /**
     * Referenced transactions and refunds both start from TransactionParameters and share
     * TransactionResultCallback. Capture has its own CaptureCallback instead.
     */
    public abstract void createReferencedTransaction(TransactionParameters transactionParameters, TransactionResultCallback callback);

    public abstract void refundTransaction(TransactionParameters transactionParameters, TransactionResultCallback callback);

    public abstract void captureTransaction(TransactionParameters transactionParameters, CaptureCallback callback);

    /**
     * The listener is typed with PaymentProvider and Void, so a successful prepare carries no
     * result value.
     */
    public abstract void prepare(GenericOperationSuccessFailureListener<PaymentProvider, Void> listener);
}
