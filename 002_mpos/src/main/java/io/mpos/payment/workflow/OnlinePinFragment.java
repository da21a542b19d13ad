/*
 * Collects a PIN through the accessory's card processing module and stores the returned PIN data
 * and its KSN as hex strings in the transaction's magstripe payment details. The listener maps
 * each outcome: success stores the data and finishes, failure fails, cancel reports ready, and
 * bypass calls the controller's onFailed with a null error.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionState;

public class OnlinePinFragment extends AbstractPaymentWorkflow {

	/**
	 * Forwarded unchanged to requestPIN and fixed at construction.
	 */
	private boolean online;
	
	public OnlinePinFragment(DefaultTransaction transaction, DefaultProvider provider, boolean isOnline, EmptyWorkflowCallback callback) {
		// Passes null as the controller; bypassPin checks for null before using it.
		super(transaction, provider, null, callback);
		
		this.online = isOnline;
	}

	@Override
	public void start() {
		requestPin();
	}
	
	/**
	 * Unlike the other steps, this one does not check status before starting: it publishes
	 * AWAITING_PIN and calls requestPIN directly.
	 */
	void requestPin() {
		Log.t("OnlinePinFragment", "requesting pin...");
		
		transaction.propagateStateChange(TransactionState.AWAITING_PIN);
		
		transaction.getAccessory().getCardProcessingModule().requestPIN(transaction, online, new CardProcessingRequestPINListener() {
			
			@Override
			public void success(PaymentAccessory paymentAccessory,
					DefaultTransaction transaction, byte[] pinData, byte[] ksn, byte[] macData, byte[] macKsn) {
				// The KSN is converted once and reused for both the log line and the stored value.
				String pinKSN = ByteHelper.toHexShortString(ksn);
				
				Log.t("OnlinePinFragment", "having a pin ksn=" + pinKSN);
				PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails());
				MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
				magstripeInformation.setPinData(ByteHelper.toHexShortString(pinData));
				magstripeInformation.setPinKSN(pinKSN);
				finish();
			}
			
			@Override
			public void failure(PaymentAccessory paymentAccessory,
					DefaultTransaction transaction, MposError error) {
				fail(error);
			}
			
			@Override
			public void cancel(PaymentAccessory paymentAccessory,
					DefaultTransaction transaction) {
				// A cancelled entry calls notifyReady rather than fail, so cancelling does not
				// report an error.
				notifyReady();
			}
			
			@Override
			public void bypass(PaymentAccessory accessory, DefaultTransaction transaction) {
				bypassPin();
			}
		});
	}
	
	private void bypassPin() {
		
		if (status == ContinueOrAbort.ABORT) {
			return;
		}
		
		if (controller != null) {
			controller.onFailed(null);
		}
	}
	
}
