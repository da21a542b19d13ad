/*
 * Voids a transaction. It shows a completing prompt, asks the provider's processor to void the
 * transaction, and merges the returned transaction. On an accepted void it shows the status code
 * and reports declined. The void counts as done only when the merged status is DECLINED or ERROR;
 * any other status fails as an invalid server response. The void profiler measurement opens in
 * start and closes in fail or after the status is displayed successfully.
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
import io.mpos.transactions.TransactionStatus;

public class VoidFragment extends AbstractPaymentWorkflow {

	public VoidFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow controller, EmptyWorkflowCallback callback) {
		super(transaction, provider, controller, callback);
	}

	@Override
	public void start() {
		getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "started void transaction with identifier '" + transaction.getIdentifier() + "'");

		promptVoid();
	}

	private void promptVoid() {
		if (status == ContinueOrAbort.ABORT) {
			return;
		}

		transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

		AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();

		// With quick chip on and the card still inserted, the prompt is
		// REMOVE_CARD_WITH_PROCESSING; otherwise it is COMPLETING_TRANSACTION.
		boolean removeCardPrompt = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();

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
				processVoid();
			}

			public void handleFailure(Accessory source, MposError error) {
				fail(error);
			}
		}, removeCardPrompt ? LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING : LocalizationPrompt.COMPLETING_TRANSACTION);
	}

	private void processVoid() {
		if (status == ContinueOrAbort.ABORT) {
			return;
		}

		provider.getTransactionProcessor().voidTransaction(transaction, provider.getLocale(), new TransactionResultCallback() {
			@Override
			public void success(Transaction resultTransaction) {
				transaction.mergeWithTransaction(resultTransaction);
				// Reads the status from the merged local transaction, not from resultTransaction.
				// For example, a merged DECLINED completes the void, while APPROVED fails with
				// SERVER_INVALID_RESPONSE.
				if(transaction.getStatus() == TransactionStatus.DECLINED || transaction.getStatus() == TransactionStatus.ERROR) {
					completeVoid();
				} else {
					fail(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
				}
			}

			@Override
			public void failure(Transaction failedTransaction, MposError mposError) {
				// The merge happens before failing, so the local transaction carries the failed
				// result's details.
				transaction.mergeWithTransaction(failedTransaction);
				fail(mposError);
			}
		});
	}

	private void completeVoid() {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}

		// Both branches report declined, so a display error does not change the outcome; only the
		// success branch ends the profiler measurement.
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
				getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "void transaction completed");
				notifyDeclined();
			}

			public void handleFailure(Accessory source, MposError error) {
				setIdleScreenTimer();
				notifyDeclined();
			}
		}, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
	}

	@Override
	protected void fail(MposError error) {
		getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_VOID,error.toString());
		super.fail(error);
	}
}
