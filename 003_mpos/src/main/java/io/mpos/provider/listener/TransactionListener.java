/*
 * Receives each outcome of a transaction (approval, decline, abort or failure) and each request
 * for an action together with a support object to answer it; the separate abort callbacks report
 * whether an abort request itself succeeded.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Callbacks for the lifecycle of a transaction.
 */
public interface TransactionListener extends MposListener {
    void onTransactionApproved(Transaction transaction);
    void onTransactionDeclined(Transaction transaction);
    void onTransactionAborted(Transaction transaction);
    void onTransactionFailure(Transaction transaction, MposError error);
    void onTransactionActionRequired(Transaction transaction, TransactionAction transactionAction, TransactionActionSupport actionWrapper);
    void onTransactionAbortSuccess(Transaction transaction);
    void onTransactionAbortFailure(Transaction transaction, MposError error);
}
