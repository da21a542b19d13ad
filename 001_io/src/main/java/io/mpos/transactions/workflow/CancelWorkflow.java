/*
 * Cancels the running transaction on the accessory itself by asking the card processing module to
 * abort it. It sends no backend request and shows no prompt. The module's callback maps straight
 * onto notifySuccess or notifyFailure, and both are dropped once reset() has run.
 */
package io.mpos.transactions.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

/**
 * Workflow extension for cancelation of current transaction.
 * Just aborts the transaction.
 */
public final class CancelWorkflow extends AbstractPaymentWorkflow {

	public CancelWorkflow(final DefaultTransaction transaction,
			PaymentWorkflow context,
			TransactionCallbacks listener) {
		super(transaction, context, listener);
	}

	@Override
	public final void execute() {
		// A reset workflow does not ask the accessory to abort.
		if (state == WorkflowFlags.NOT_SET)
			return;

		AbstractPaymentAccessory accessory = transaction.getAccessory();
		accessory.getCardProcessingModule().abortTransaction(transaction, new CardProcessingAbortTransactionListener() {
			@Override
			public final void success(PaymentAccessory accessory, Transaction transaction) {
				notifySuccess();
			}

			@Override
			public final void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
				// The module's error is passed to the listener unchanged.
				notifyFailure(error);
			}
		});
	}

}
