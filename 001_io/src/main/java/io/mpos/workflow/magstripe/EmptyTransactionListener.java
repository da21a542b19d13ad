/*
 * Holds no state, and no method calls another, so a callback that is not overridden simply drops
 * its event, including failures and requests for an action.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Listener of a payment workflow whose every method does nothing, so a subclass overrides only
 * the events it needs.
 */
public class EmptyTransactionListener {

    public void onTransactionApproved(Transaction transaction) {
    }

    public void onTransactionDeclined(Transaction transaction) {
    }

    public void onTransactionAborted(Transaction transaction) {
    }

    /**
     * If this is not overridden, the MposError describing the failure is discarded.
     */
    public void onTransactionFailure(Transaction transaction, MposError error) {
    }

    /**
     * The empty body sends no answer. An override gets the action and its support data to build
     * one.
     */
    public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport actionSupport) {
    }

    /**
     * Receives the card detection state that led to the fallback.
     */
    public void onTransactionFallback(Transaction transaction, CardDetectionState cardDetectionState) {
    }

    public void onTransactionAlternativeCardPresented(PaymentDetails paymentDetails) {
    }

    public void onTransactionStartOver(Transaction transaction) {
    }
}
