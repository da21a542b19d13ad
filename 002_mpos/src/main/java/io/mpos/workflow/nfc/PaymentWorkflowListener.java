package io.mpos.workflow.nfc;

import io.mpos.cardresolve.CardProcessingError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;

/**
 * Transaction listener extended with card-status, payment-details and completion events, all of
 * which the payment workflow raises.
 */
public interface PaymentWorkflowListener extends TransactionListener {
	void onTransactionStatus(Transaction transaction, CardProcessingError cardProcessingError);
	
	void onPaymentDetails(PaymentDetails paymentDetails);

	void onTransactionCompleted(Transaction transaction);
}
