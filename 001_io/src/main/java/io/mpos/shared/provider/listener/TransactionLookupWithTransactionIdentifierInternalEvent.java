package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.transactions.Transaction;

/**
 * Reports the outcome of a transaction lookup by transaction identifier. Both outcomes carry the
 * identifier that was looked up.
 */
public class TransactionLookupWithTransactionIdentifierInternalEvent extends InternalEvent<TransactionLookupWithTransactionIdentifierListener> {

    private final String identifier;
    private final Transaction transaction;
    private final MposError error;

    public TransactionLookupWithTransactionIdentifierInternalEvent(String identifier, Transaction transaction) {
        this(identifier, transaction, null);
    }

    public TransactionLookupWithTransactionIdentifierInternalEvent(String identifier, Transaction transaction, MposError error) {
        this.identifier = identifier;
        this.transaction = transaction;
        this.error = error;
    }

    @Override
    public void dispatch(TransactionLookupWithTransactionIdentifierListener listener) {
        // The outcome is chosen by whether an error was given.
        if (error == null) {
            listener.onTransactionLookupWithTransactionIdentifierSuccess(identifier, transaction);
        } else {
            listener.onTransactionLookupWithTransactionIdentifierFailure(identifier, error);
        }
    }
}
