/*
 * Completes a transaction. It shows a completing prompt on the accessory, sends the transaction to
 * the provider's processor through refundTransaction, merges the returned result into the local
 * transaction, and shows the status code before reporting approved, declined or failed. The
 * profiler measurement for the finalize category begins in start and is ended by the
 * notifyApproved, notifyDeclined and fail overrides, so a new exit path that bypasses them leaves
 * the measurement open. Each asynchronous stage rechecks status and stops without reporting once
 * it is ABORT.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.workflow.nfc.PaymentWorkflow;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

public class FinalizeFragment extends AbstractPaymentWorkflow {

	public FinalizeFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow controller, EmptyWorkflowCallback callback) {
		super(transaction, provider, controller, callback);
	}

	@Override
	public void start() {
		getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE,"starting finalizing fragment for transaction");
		
		requestCompletion();
	}

	private void requestCompletion() {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}
		// The state change is published before the prompt, so observers see AWAITING_COMPLETION
		// while the display is being updated.
		transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
		
		AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();
		
		// The prompt depends on quick chip and card presence. With quick chip on and the card
		// still inserted, the prompt is REMOVE_CARD_WITH_PROCESSING; in every other combination it
		// is COMPLETING_TRANSACTION.
		boolean removeCardPrompt = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();
		
		// Processing starts only after the prompt is shown successfully; if the display fails, the
		// whole step fails.
		PaymentWorkflowHelper.displayPrompt(paymentAccessory, new GenericOperationSuccessFailureListener() {

			@Override
			public void onOperationSuccess(Object source, Object result) {
				handleSuccess((Accessory) source, (LocalizationPrompt) result);
			}

			@Override
			public void onOperationFailure(Object source, MposError error) {
				handleFailure((Accessory) source, error);
			}

			public void handleSuccess(Accessory source, LocalizationPrompt result) {
				processTransaction();
			}

			public void handleFailure(Accessory source, MposError error) {
				fail(error);
			}
		}, removeCardPrompt ? LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING : LocalizationPrompt.COMPLETING_TRANSACTION);
	}

	private void processTransaction() {

		if(status == ContinueOrAbort.ABORT) {
			return;
		}

		// The result is merged into the local transaction before the status switch, so the
		// handlers and the status display read the server's status and details.
		provider.getTransactionProcessor().refundTransaction(transaction, provider.getLocale(), new TransactionResultCallback() {

			@Override
			public void success(Transaction resultTransaction) {
				transaction.mergeWithTransaction(resultTransaction);
				switch (resultTransaction.getStatus()) {
					case APPROVED:
						handleApproved();
						break;
					case DECLINED:
						handleDeclined();
						break;
					// Any status other than APPROVED or DECLINED is treated as an invalid server
					// response.
					default:
						fail(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
						break;
				}
			}

			@Override
			public void failure(Transaction failedTransaction, MposError mposError) {
				// The merge happens on failure too, so the local transaction carries whatever the
				// failed result holds before the error is reported.
				transaction.mergeWithTransaction(failedTransaction);
				fail(mposError);
			}
		});
	}

	private void handleApproved() {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}
		// Both listener branches reset the idle screen timer and report approval, so a failed
		// status display does not change the outcome.
		PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

			@Override
			public void onOperationSuccess(Object source, Object result) {
				handleSuccess((Accessory) source, (LocalizationPrompt) result);
			}

			@Override
			public void onOperationFailure(Object source, MposError error) {
				handleFailure((Accessory) source, error);
			}

			public void handleSuccess(Accessory source, LocalizationPrompt result) {
				setIdleScreenTimer();
				notifyApproved();
			}

			public void handleFailure(Accessory source, MposError error) {
				setIdleScreenTimer();
				notifyApproved();
			}
		}, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
	}

	private void handleDeclined() {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}
		// This mirrors handleApproved: declined is reported whether the status display succeeds or
		// fails.
		PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

			@Override
			public void onOperationSuccess(Object source, Object result) {
				handleSuccess((Accessory) source, (LocalizationPrompt) result);
			}

			@Override
			public void onOperationFailure(Object source, MposError error) {
				handleFailure((Accessory) source, error);
			}

			public void handleSuccess(Accessory source, LocalizationPrompt result) {
				setIdleScreenTimer();
				notifyDeclined();
			}

			public void handleFailure(Accessory source, MposError error) {
				setIdleScreenTimer();
				notifyDeclined();
			}
		}, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
	}

	@Override
	public void notifyApproved() {
		getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE,"transaction finalized and approved");
		super.notifyApproved();
	}

	@Override
	public void notifyDeclined() {
		getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE,"transaction finalized and declined");
		super.notifyDeclined();
	}

	/**
	 * Ends the measurement with the error text before delegating; error must be non-null because
	 * toString is called on it.
	 */
	@Override
	protected void fail(MposError error) {
		getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE,error.toString());
		super.fail(error);
	}
}
