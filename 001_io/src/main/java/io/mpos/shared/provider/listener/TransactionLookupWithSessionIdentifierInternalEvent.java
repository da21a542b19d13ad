package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.transactions.Transaction;

/**
 * Reports the outcome of a transaction lookup by session identifier. Both outcomes carry the
 * identifier that was looked up.
 */
public class TransactionLookupWithSessionIdentifierInternalEvent extends InternalEvent<TransactionLookupWithSessionIdentifierListener> {

    private final String identifier;
    private final Transaction transaction;
    private final MposError error;

    public TransactionLookupWithSessionIdentifierInternalEvent(String identifier, Transaction transaction) {
        this(identifier, transaction, null);
    }

    public TransactionLookupWithSessionIdentifierInternalEvent(String identifier, Transaction transaction, MposError error) {
        this.identifier = identifier;
        this.transaction = transaction;
        this.error = error;
    }

    @Override
    public void dispatch(TransactionLookupWithSessionIdentifierListener listener) {
        // The outcome is chosen by whether an error was given.
        if (error == null) {
            listener.onTransactionLookupWithSessionIdentifierSuccess(identifier, transaction);
        } else {
            listener.onTransactionLookupWithSessionIdentifierFailure(identifier, error);
        }
    }
}
