/*
 * Captures a customer signature. It publishes AWAITING_SIGNATURE, shows a signing prompt, and
 * requests the CUSTOMER_SIGNATURE action once the prompt is displayed. It then checks the reply
 * and writes the signature type and data into the payment details before reporting the verified
 * flag to a BooleanCallback. An unverified reply reports false without touching the payment
 * details. A digital reply without signature bytes fails the step instead of reporting. Each stage
 * stops early once status is ABORT.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.BooleanCallback;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.workflow.nfc.PaymentWorkflow;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerSignatureResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class SignatureFragment extends AbstractPaymentWorkflow {

	private final BooleanCallback listener;

	public SignatureFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow controller, BooleanCallback listener, EmptyWorkflowCallback callback) {
		super(transaction, provider, controller, callback);

		this.listener = listener;
	}

	@Override
	public void start() {
		promptSignature();
	}

	@Override
	public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
		handleSignatureResponse(action, response);
	}

	private void promptSignature() {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}

		AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();

		// With quick chip on and the card still inserted, the prompt is
		// REMOVE_CARD_WITH_SIGNATURE; otherwise it is PROVIDE_SIGNATURE.
		boolean removeCardPrompt = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();
		transaction.propagateStateChange(TransactionState.AWAITING_SIGNATURE);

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
				requestSignature();
			}

			public void handleFailure(Accessory source, MposError error) {
				fail(error);
			}
		}, removeCardPrompt ? LocalizationPrompt.REMOVE_CARD_WITH_SIGNATURE : LocalizationPrompt.PROVIDE_SIGNATURE);
	}

	private void requestSignature() {
		if (status == ContinueOrAbort.ABORT) {
			return;
		}

		accessoryHandler.requestAction(TransactionAction.CUSTOMER_SIGNATURE, null);
	}

	/**
	 * Replies for other actions or of another response type are ignored, and the step keeps
	 * waiting.
	 */
	private void handleSignatureResponse(TransactionAction action, TransactionActionResponse response) {
		if(status == ContinueOrAbort.ABORT) {
			return;
		}
		if (action != TransactionAction.CUSTOMER_SIGNATURE) {
			return;
		}

		if (!(response instanceof TransactionActionCustomerSignatureResponse)) {
			return;
		}

		TransactionActionCustomerSignatureResponse signatureResponse = (TransactionActionCustomerSignatureResponse)response;

		if(!signatureResponse.isVerified()) {
			Log.d("RequestSignaturePaymentWorkflowFragment", "signature has not been verified");

			notifyVerified(false);
			return;
		}

		// A signature on the receipt needs no bytes; otherwise a null or zero-length array fails
		// with TRANSACTION_ACTION_ERROR. For example, isOnReceipt false with a byte length of 0
		// fails, while isOnReceipt true with a null signature passes.
		if(!signatureResponse.isOnReceipt() && (signatureResponse.getSignature() == null || signatureResponse.getSignature().length == 0)) {
			Log.d("RequestSignaturePaymentWorkflowFragment", "signature is null or empty");

			fail(new DefaultMposError(ErrorType.TRANSACTION_ACTION_ERROR, "Signature is null or empty"));

			return;
		} else {
			// The cast requires getPaymentDetails to return a DefaultPaymentDetails here, or a
			// ClassCastException is thrown.
			DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
			PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(paymentDetails);
			// Receipt signatures record only the type; digital ones also store the signature
			// bytes.
			if(signatureResponse.isOnReceipt()) {
				signatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT);
			} else {
				signatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL);
				signatureWrapper.setSignature(signatureResponse.getSignature());
			}
		}

		notifyVerified(true);
	}

	/**
	 * Shared by the internal response path and outside callers; both stop once status is ABORT.
	 */
	public void notifyVerified(boolean isVerified) {
		if (status == ContinueOrAbort.ABORT) {
			return;
		}

		if (listener != null) {
			listener.onVerificationResult(isVerified);
		}
	}
}
