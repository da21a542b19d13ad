/*
 * Declares the transaction operations a provider backend implements: registration, execution by an
 * external or internal route, capture, refund with or without the card, finalization, abort,
 * session lookup and metrics upload. Each method returns void and reports through a callback or
 * listener. Calls that start from a request take TransactionParameters, while finalize, abort and
 * both route methods take an existing Transaction.
 */
package io.mpos.operations;

import io.mpos.accessory.callback.TransactionCallback;
import io.mpos.accessory.callback.TransactionFailureCallback;
import io.mpos.accessory.callback.TransactionIdCallback;
import io.mpos.accessory.callback.TransactionProcessorPendingListener;
import io.mpos.accessory.callback.TransactionReceiptCallback;
import io.mpos.accessory.callback.TransactionResultCallback;
import io.mpos.accessory.callback.TransactionStringCallback;
import io.mpos.internal.processing.ProviderOperations;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

public abstract class TransactionOperations extends ProviderOperations {

    public TransactionOperations(Provider provider) {
        super(provider);
    }

    /**
     * refundTransactionWithoutCard and refundTransaction share the same parameters and callback
     * type. captureTransaction reports through a TransactionCallback instead.
     */
    public abstract void refundTransactionWithoutCard(TransactionParameters parameters, Locale overrideLocale, TransactionResultCallback callback);

    /**
     * Unlike the other parameter-based calls, registration takes no Locale and answers through a
     * TransactionStringCallback.
     */
    public abstract void registerTransaction(TransactionParameters parameters, TransactionStringCallback callback);

    public abstract void refundTransaction(TransactionParameters parameters, Locale overrideLocale, TransactionResultCallback callback);

    public abstract void captureTransaction(TransactionParameters parameters, Locale overrideLocale, TransactionCallback callback);

    public abstract void finalizeTransaction(Transaction transaction, Locale overrideLocale, TransactionReceiptCallback callback);

    public abstract void abortTransaction(Transaction transaction, Locale overrideLocale, TransactionFailureCallback callback);

    /**
     * This takes no Locale, unlike executeTransactionRouteInternal, which shares the same listener type.
     */
    public abstract void executeTransactionRouteExternal(Transaction transaction, TransactionProcessorPendingListener transactionProcessorPendingListener);

    public abstract void executeTransactionRouteInternal(Transaction transaction, Locale overrideLocale, TransactionProcessorPendingListener callback);

    /**
     * Looks up by session identifier rather than the transaction identifier that FilterOperations
     * uses, and takes no Locale.
     */
    public abstract void lookupTransactionWithSessionIdentifier(String id, TransactionIdCallback callback);

    /**
     * Takes no transaction. The listener's first type argument is this TransactionOperations, and
     * success carries no value.
     */
    public abstract void sendMetrics(GenericOperationSuccessFailureListener<TransactionOperations, Void> listener);
}
