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

/**
 * Transaction operations that go through a Provider. Every result is delivered through a callback,
 * and most calls accept an override Locale.
 */
public abstract class TransactionOperations extends ProviderOperations {

    public TransactionOperations(Provider provider) {
        super(provider);
    }

    /**
     * start and prepare share the same parameters and callback type. finalizeTransaction reports
     * through a TransactionCallback instead.
     */
    public abstract void startTransaction(TransactionParameters parameters, Locale overrideLocale, TransactionResultCallback callback);

    public abstract void checkTransaction(TransactionParameters parameters, TransactionStringCallback callback);

    public abstract void prepareTransaction(TransactionParameters parameters, Locale overrideLocale, TransactionResultCallback callback);

    public abstract void finalizeTransaction(TransactionParameters parameters, Locale overrideLocale, TransactionCallback callback);

    public abstract void sendTransactionReceipt(Transaction transaction, Locale overrideLocale, TransactionReceiptCallback callback);

    public abstract void requestTransactionSignature(Transaction transaction, Locale overrideLocale, TransactionFailureCallback callback);

    /**
     * This takes no Locale, unlike reportTransactionStatus, which shares the same listener type.
     */
    public abstract void reportTransaction(Transaction transaction, TransactionProcessorPendingListener transactionProcessorPendingListener);

    public abstract void reportTransactionStatus(Transaction transaction, Locale overrideLocale, TransactionProcessorPendingListener callback);

    public abstract void fetchTransactionInfo(String id, TransactionIdCallback callback);

    /**
     * Success carries no value (Void); the listener receives only this operations object.
     */
    public abstract void fetchTransactionTypes(GenericOperationSuccessFailureListener<TransactionOperations, Void> typesListener);
}
