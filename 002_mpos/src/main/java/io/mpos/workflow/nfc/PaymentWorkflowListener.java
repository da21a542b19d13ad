package io.mpos.workflow.nfc;

import io.mpos.resolvecard.CardDetectionState;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;

/**
 * Transaction listener extended with card-status, payment-details and completion events, all of
 * which the payment workflow raises.
 */
public interface PaymentWorkflowListener extends TransactionListener {
	void onTransactionFallback(Transaction transaction, CardDetectionState cardProcessingError);
	
	void onTransactionAlternativeCardPresented(PaymentDetails paymentDetails);

	void onTransactionStartOver(Transaction transaction);
}
