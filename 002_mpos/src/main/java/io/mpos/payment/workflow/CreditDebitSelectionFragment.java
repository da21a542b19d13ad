/*
 * Asks the accessory for a credit or debit choice and reports the answer through a StepCallback.
 * start sends the CREDIT_DEBIT_SELECTION action request, and the reply that arrives through
 * onActionResponse calls onStarted for credit or onFinished for any other type. Every stage first
 * checks the inherited status and does nothing once it is ABORT, so a reply that arrives after an
 * abort is ignored.
 */
package io.mpos.payment.workflow;

import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.payment.callbacks.StepCallback;
import io.mpos.workflow.nfc.PaymentWorkflow;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class CreditDebitSelectionFragment extends AbstractPaymentWorkflow {

	/**
	 * Receives the outcome of the choice; when it is null the choice is dropped without any
	 * signal.
	 */
	private StepCallback callback;

	public CreditDebitSelectionFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow controller, StepCallback callback, EmptyWorkflowCallback mCallback) {
		super(transaction, provider, controller, mCallback);
		
		this.callback = callback;
	}

	@Override
	public void start() {
		requestSelection();
	}

	@Override
	public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
		handleSelection(action, response);
	}

	private void requestSelection() {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}

		accessoryHandler.requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
	}

	/**
	 * Replies for other actions, or of an unexpected response type, are ignored and leave the step
	 * waiting, so only a matching selection reply moves it forward.
	 */
	private void handleSelection(TransactionAction action, TransactionActionResponse response) {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}
		if (action != TransactionAction.CREDIT_DEBIT_SELECTION) {
			return;
		}
		if (!(response instanceof TransactionActionCreditDebitSelectionResponse)) {
			return;
		}

		if (((TransactionActionCreditDebitSelectionResponse) response).getType() == TransactionActionCreditDebitSelectionResponse.Type.CREDIT) {
			onCreditSelected();
		} else {
			onDebitSelected();
		}
	}

	private void onCreditSelected() {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}

		if (callback != null) {
			callback.onStarted();
		}
	}

	private void onDebitSelected() {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}

		if (callback != null) {
			callback.onFinished();
		}
	}
}
