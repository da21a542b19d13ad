package io.mpos.workflow.nfc;

import io.mpos.resolvecard.CardDetectionState;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Listener whose every method does nothing, so a subclass overrides only the events it needs.
 * Events it leaves alone, including onTransactionFallback, onTransactionAlternativeCardPresented and
 * onTransactionStartOver, are dropped without error.
 */
public class EmptyTransactionListener implements PaymentWorkflowListener {
	@Override
	public void onTransactionFallback(Transaction transaction, CardDetectionState cardError) {

	}

	@Override
	public void onTransactionAlternativeCardPresented(PaymentDetails paymentDetails) {

	}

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

	@Override
	public void onTransactionActionRequired(Transaction transaction, TransactionAction requiredAction, TransactionActionSupport supportedActions) {

	}

	@Override
	public void onTransactionAbortSuccess(Transaction transaction) {

	}

	@Override
	public void onTransactionAbortFailure(Transaction transaction, MposError error) {

	}

	@Override
	public void onTransactionStartOver(Transaction transaction) {

	}
}
