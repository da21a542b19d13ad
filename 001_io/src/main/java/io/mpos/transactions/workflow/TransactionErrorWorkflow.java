/*
 * Handles a transaction that has gone wrong. It shows the GENERIC_ERROR prompt on the accessory,
 * then voids the transaction at the backend. If the merged status is DECLINED or ERROR, it shows
 * the status code, refreshes the idle screen and reports success. The steps are chained through
 * callbacks, and the state gate is re-checked after each asynchronous step so that reset() stops
 * further work. The overridden notify methods close the TRANSACTION_PROCESSING_ERROR profiler
 * measurement, logging the transaction and session identifiers on success.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

/**
 * General "error" workflow: shows a generic error prompt, aborts the transaction at the backend
 * and then shows the resulting status on the accessory.
 */
public final class TransactionErrorWorkflow extends AbstractPaymentWorkflow {

	public TransactionErrorWorkflow(final DefaultTransaction transaction,
			final PaymentWorkflow context,
			final TransactionCallbacks listener) {
		super(transaction, context, listener);
	}

	@Override
	public final void execute() {
		// The measurement is opened before the reset check and is closed only through the notify
		// overrides below.
		getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "transaction error");

		if (state == WorkflowFlags.NOT_SET)
			return;
		
		PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

			@Override
			public final void onOperationFailure(Object target, MposError error) {
				// If the error prompt cannot be shown, no void is sent and the accessory error is
				// reported.
				notifyFailure(error);
			}

			@Override
			public final void onOperationSuccess(Object target, Object result) {
				// The gate is re-checked because the prompt completes asynchronously.
				if (state == WorkflowFlags.NOT_SET)
					return;
				// The state change to AWAITING_COMPLETION happens only after the prompt has been
				// shown.
				transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

				getTransactionProcessor().voidTransaction(transaction, getLocale(), new TransactionResultCallback() {

					@Override
					public final void success(Transaction endTransactionResponse) {
						// Merged first so the status check below reads the server's answer. Only
						// DECLINED or ERROR count as success; any other status yields
						// SERVER_INVALID_RESPONSE.
						transaction.mergeWithTransaction(endTransactionResponse);
						if (transaction.getStatus() == TransactionStatus.DECLINED || transaction.getStatus() == TransactionStatus.ERROR) {
							// The gate is checked again since the void reply is also asynchronous.
							if (state == WorkflowFlags.NOT_SET)
								return;

							PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

								@Override
								public final void onOperationFailure(Object target, MposError error) {
									// Both display outcomes go to finish(), so a failed status
									// display still ends in success.
									finish();
								}

								@Override
								public final void onOperationSuccess(Object target, Object result) {
									finish();
								}

								private void finish() {
									// The idle screen is arranged before the listener is told of
									// success.
									updateIdleScreen();
									notifySuccess();
								}

							}, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());

						} else {
							notifyFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
						}
					}

					@Override
					public final void failure(final Transaction processedTransaction, final MposError error) {
						// The processed transaction is not merged on this path; the local
						// transaction keeps the fields it had before the void.
						notifyFailure(error);
					}


				});
			}

		}, LocalizationPrompt.GENERIC_ERROR);
	}

	@Override
	protected final void notifySuccess() {
		// The identifiers come from the transaction after the backend result was merged into it.
		getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "registered transaction with id '" 
				+ transaction.getIdentifier() + "', session '" + transaction.getSessionIdentifier() + "'");
		super.notifySuccess();
	}

	@Override
	protected final void notifyFailure(MposError error) {
		// The error's string form becomes the measurement message before the base method applies
		// the reset and null-listener checks.
		getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ERROR, error.toString());
		super.notifyFailure(error);
	}

}
