/*
 * Lets the accessory continue the transaction on the device. The flag given at construction tells
 * the card processing module whether online authorization applies. The module's callback ends the
 * TRANSACTION_PROCESSING_ON_DEVICE profiler measurement, logging the resulting status on success
 * or the error text on failure, and then reports to the listener through the base notify methods.
 */
package io.mpos.transactions.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

public final class OnDeviceAuthorizationWorkflow extends AbstractPaymentWorkflow {

	/**
	 * Set once in the constructor and passed unchanged to the card processing module.
	 */
	private boolean onlineAuthorization;

	public OnDeviceAuthorizationWorkflow(final DefaultTransaction transaction,
			final PaymentWorkflow context,
			final boolean isOnlineAuthorization,
			final TransactionCallbacks listener) {
		super(transaction, context, listener);

		onlineAuthorization = isOnlineAuthorization;
	}

	@Override
	public final void execute() {
		// The measurement begins before the reset check, so it is opened even when nothing else
		// runs.
		getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, "starting tx on device");

		if (state == WorkflowFlags.NOT_SET)
			return;
		AbstractPaymentAccessory accessory = transaction.getAccessory();
        accessory.getCardProcessingModule().continueTransactionWithOnlineAuthorization(transaction, onlineAuthorization, new CardProcessingContinueTransactionListener() {
            @Override
            public final void success(PaymentAccessory accessory, Transaction transaction) {
                // The status logged is that of the transaction handed to the callback, whose
                // parameter hides the workflow's own field.
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, "returning online auth with status '" + transaction.getStatus() + "'");
                // Success here only means the device finished processing; the resulting status is
                // not inspected before notifying.
                notifySuccess();
            }

            @Override
            public final void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
                getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, error.toString());
                // The same error object is both logged to the profiler and passed to the listener.
                notifyFailure(error);
            }
        });
	}

}
