/*
 * Implements every TransactionListener callback as a no-op. A caller that needs only a few events
 * can subclass this class and override just those; all other events are dropped.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * A transaction listener that ignores every callback; subclasses override the ones they need.
 */
public class DefaultTransactionListener implements TransactionListener {

    @Override
    public void onTransactionApproved(Transaction transaction) {
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
    }

    @Override
    public void onTransactionAborted(Transaction transaction) {
    }

    @Override
    public void onTransactionFailure(Transaction transaction, MposError error) {
    }

    /**
     * Nothing in this class answers an action request, so a subclass used in a flow that raises
     * actions must override this method.
     */
    @Override
    public void onTransactionActionRequired(Transaction transaction, TransactionAction transactionAction, TransactionActionSupport actionWrapper) {
    }

    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
    }

    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
    }
}
