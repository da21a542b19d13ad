/*
 * Runs a contactless (NFC) card charge from the present-card prompt to the final status. The
 * prompt is shown with the formatted amount, then the card module starts an NFC transaction and
 * reports back through a listener. Each outcome (approval, decline, cancellation or failure)
 * copies the matching cryptogram tags (TC, AAC, or ARQC when going online) into the transaction
 * before finishing with a status code. Online authorization runs an ExecuteTransactionWorkflow,
 * which may hand over to an OnlineAuthorizationWorkflow. Post-payment can add a signature step and
 * a completion screen. The current sub-workflow is kept in currentStep, and the decided flag makes
 * the workflow ignore card reports that arrive after an outcome.
 */
package io.mpos.workflow.nfc;

import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.workflows.PaymentWorkflowState;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.BooleanCallback;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.cardprocessing.ActiveInterfaceResolver;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.payment.workflow.ExecuteTransactionWorkflow;
import io.mpos.payment.workflow.OnlineAuthorizationWorkflow;
import io.mpos.payment.workflow.SignatureFragment;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

public class NfcChargeWorkflow extends PaymentWorkflow {

	/**
	 * Cleared by execute and set to true by handleApproved, handleDeclined and
	 * handleOnlineAuthorization. Once it is true, handleCardPresented drops any further card-type
	 * reports.
	 */
	private boolean decided;

	public NfcChargeWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
		super(provider, transaction);
	}

	@Override
	protected void execute() {
		Log.i("NFCChargeWorkflow", "starting...");
		// Clearing the flag here lets a fresh run of the workflow accept card presentations again,
		// even if an earlier run already reached an outcome.
		this.decided = false;
		transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
		runSecondaryChecks();
	}

	private void runSecondaryChecks() {
		// Listeners see AWAITING_CARD before the present-card prompt is requested, so the state is
		// current even when the display call fails.
		transaction.propagateStateChange(TransactionState.AWAITING_CARD);
		// Card processing starts only after the accessory confirms the prompt. If the display
		// fails, the transaction ends with a terminal error and the card module is never started.
		PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
			@Override
			public void onOperationSuccess(Accessory type, LocalizationPrompt result) {
				startCardProcessing();
			}

			@Override
			public void onOperationFailure(Accessory type, MposError error) {
				failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
			}

		}, LocalizationPrompt.PRESENT_CARD, formatAmount());
	}

	private void startCardProcessing() {
		// MAGSTRIPE and ICC are the candidate interfaces. The resolver narrows them using the
		// processing options, and the resulting set tells the NFC transaction which interfaces it
		// may route the card to.
		EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC));
		transaction.getAccessory().getCardProcessingModule().startNFCTransaction(transaction, activeInterfaces, new CardProcessingStartTransactionListener() {
			@Override
			public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation paymentDetails) {
				handleCardPresented(cardType, paymentDetails);
			}

			@Override
			public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> apps) {

			}

			@Override
			public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
				handleApproved();
			}

			@Override
			public void cancel(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
				handleCancel(transaction, reason);
			}

			@Override
			public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
				handleDeclined();
			}

			@Override
			public void emvError(PaymentAccessory accessory, DefaultTransaction transaction, final AbstractCardProcessingModule.EmvErrorType emvErrorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
				// The fallback runs on a background task after a one-second pause, so
				// handleFallback never runs on the listener's own thread and the card-error
				// notification comes at least a second after the EMV error.
				Task.callInBackground(new Callable<Void>() {

					@Override
					public Void call() throws InterruptedException {
						Thread.sleep(1000);
						handleFallback(emvErrorType, fallbackStatus);
						return null;
					}
				});
			}

			@Override
			public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
				// A card the reader only identified, without reaching an approval, decline or
				// online request, is reported as not supported.
				notifyCardError(CardDetectionState.CARD_NOT_SUPPORTED);
			}

			@Override
			public void onlineAuthorization(PaymentAccessory accessory, DefaultTransaction transaction) {
				handleOnlineAuthorization();
			}

			@Override
			public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInfo, String[] payeeList) {
				handlePinUpdate(accessory, transaction, pinInfo);
			}

			@Override
			public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction transaction) {
				// Decides whether processing goes on after identification. The check asks whether
				// the scheme and source of the identified card are allowed by the processing
				// options of the transaction's provider. The cast requires that provider to be a
				// DefaultProvider.
				return ((DefaultProvider) transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer().isSchemeAllowed(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());
			}

			@Override
			public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError error) {
				handleFailure(transaction);
			}
		});
	}

	private void handleFailure(DefaultTransaction transaction) {
		// The AAC cryptogram tags are copied into the transaction before the terminal error is
		// set, so the failed transaction still carries the card's data.
		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
		TlvObject[] cryptogramAac = iccWrapper.getDataAac();
		PaymentWorkflowHelper.applyIccTags(cryptogramAac, transaction);
		failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
	}

	private void handlePinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInfo) {
		// The state is set only on the first PIN update. Later updates during the same entry only
		// refresh the PIN entry display and do not repeat the state change.
		if (!TransactionState.AWAITING_PIN.equals(transaction.getState())) {
			transaction.setState(TransactionState.AWAITING_PIN);
		}
		PaymentWorkflowHelper.displayPinEntry(accessory, pinInfo);
	}

	private void handleCancel(DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
		// AAC tags are applied for every cancel reason before the abort.
		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
		TlvObject[] cryptogramAac = iccWrapper.getDataAac();
		PaymentWorkflowHelper.applyIccTags(cryptogramAac, transaction);
		// Cancel reasons map to abort codes as follows: USER_CANCELED becomes shopper aborted,
		// NFC_TIMED_OUT becomes present-card timed out, and any other reason becomes shopper
		// removed card.
		if (AbstractCardProcessingModule.CancelReason.USER_CANCELED.equals(reason)) {
			abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
		} else if (AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT.equals(reason)) {
			abortWithCode(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
		} else {
			abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
		}
	}


	private void handleApproved() {
		this.decided = true;

		// ONLINE is set only by handleOnlineAuthorization. An approval without that flag means the
		// card approved without an online request, and that approval is voided.
		if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
			handleOnlineApproval();
		} else {
			voidOfflineApproval();
		}
	}

	private void handleOnlineApproval() {
		Log.d("NFCChargeWorkflow", "Transaction approved online.");

		// On the EXTERNAL route only a PENDING status continues to post-payment. Every other
		// status, APPROVED included, takes the AAC-and-decline branch.
		if (transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
			executePostPaymentExternal();
		} else {
			executePostPayment();
		}
	}

	private void executePostPayment() {
		Log.d("NFCChargeWorkflow", "Executing post payment workflow");
		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
		// The status comes from the online step. PENDING applies TC tags and goes to post-payment
		// (signature check). APPROVED applies TC tags and goes straight to the completion screen.
		// Any other status applies AAC tags and declines.
		if (transaction.getStatus() == TransactionStatus.PENDING) {
			PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), transaction);
			startPostPayment();
		} else if (transaction.getStatus() == TransactionStatus.APPROVED) {
			PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), transaction);
			completePayment();
		} else {
			PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), transaction);
			declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
		}
	}

	private void executePostPaymentExternal() {
		Log.d("NFCChargeWorkflow", "Executing post payment workflow with execute route external");
		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
		if (transaction.getStatus() == TransactionStatus.PENDING) {
			PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), transaction);
			startPostPayment();
		} else {
			PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), transaction);
			declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
		}
	}

	private void voidOfflineApproval() {
		Log.d("NFCChargeWorkflow", "Transaction falsely approved offline. Voiding transaction");
		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
		// The TC tags are still recorded before the transaction fails with the approved-offline
		// code.
		PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), transaction);
		failWithCode(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE);
	}


	private void handleDeclined() {
		Log.d("NFCChargeWorkflow", "Transaction declined");
		this.decided = true;

		// Declines are routed by two flags. An online decline of a REPLACEMENT transaction asks
		// for the card again instead of declining. Any other online decline is final. A decline
		// without the ONLINE flag goes to handleOfflineDecline.
		if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
			if (transaction.getFlags().getTransactionGeneration() == TransactionFlags.TransactionGeneration.REPLACEMENT) {
				// The unable-to-go-online flag is cleared before the card is requested again, so
				// the retry starts without it.
				transaction.setUnableToGoOnline(false);
				waitForCardReplacement();
			} else {
				declineTransaction();
			}
		}
		else {
			handleOfflineDecline();
		}
	}

	private void declineTransaction() {
		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
		PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), transaction);
		declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
	}

	private void waitForCardReplacement() {
		notifyCardError(CardDetectionState.WAITING_FOR_CARD);
	}

	private void handleOfflineDecline() {
		// After an offline decline, Mastercard and Maestro cards clear the unable-to-go-online
		// flag and are asked for again. Every other scheme gets AAC tags and a final decline.
		if (transaction.getPaymentDetails().getScheme() == PaymentDetailsScheme.MASTERCARD
				|| transaction.getPaymentDetails().getScheme() == PaymentDetailsScheme.MAESTRO) {
			transaction.setUnableToGoOnline(false);
			notifyCardError(CardDetectionState.WAITING_FOR_CARD);
		}
		else {
			PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
			PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), transaction);
			declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
		}
	}

	private void handleOnlineAuthorization() {
		Log.d("NFCChargeWorkflow", "going online");
		// Setting decided here keeps later card reports from restarting detection. The ONLINE
		// approval type set next is what handleApproved and handleDeclined later read.
		this.decided = true;

		this.transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.ONLINE);
		// The online details are prepared before the ARQC tags are applied, and both are done
		// before startPayment sends the transaction.
		PaymentWorkflowHelper.prepareOnlineDetails(transaction.getPaymentDetails());

		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
		PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataArqc(), transaction);

		startPayment();
	}

	@Override
	protected void startPayment() {
		setState(PaymentWorkflowState.IN_PAYMENT);

		// Both onProceed and onConfirmed go online. onRejected runs authorization for the current
		// transaction. onTransactionsUpdated marks the transaction as a REPLACEMENT, hands the old
		// transaction to the card module, and authorizes that one. Failures and errors are mapped
		// through statusDetailsFor.
		currentStep = new ExecuteTransactionWorkflow(transaction, provider, this, new EmptyWorkflowCallback() {

			@Override
			public void onProceed() {
				goOnline(true);
			}

			@Override
			public void onConfirmed() {
				goOnline(true);
			}

			@Override
			public void onRejected() {
				startTransactionRequest(null, true);
			}

			@Override
			public void onFailed(MposError error) {
				failWithCode(statusDetailsFor(error, transaction));
			}

			@Override
			public void onTransactionsUpdated(DefaultTransaction newTransaction, DefaultTransaction oldTransaction) {
				Log.d("NFCChargeWorkflow", "got transaction replacement from backend,acting accordingly");
				Log.d("NFCChargeWorkflow", "old transaction:" + oldTransaction);
				transaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
				transaction.getAccessory().getCardProcessingModule().setNewTransaction(oldTransaction);
				startTransactionRequest(oldTransaction, true);
			}

			@Override
			public void onError(MposError error) {
				failWithCode(statusDetailsFor(error, transaction));
			}

		});

		currentStep.start();
	}

	private void startTransactionRequest(DefaultTransaction replacementTransaction, boolean startPayment) {
		DefaultTransaction transactionToStart;
		// A null replacement means the workflow's own transaction is used. For example, onRejected
		// passes null and the current transaction is authorized, while onTransactionsUpdated
		// passes oldTransaction.
		if (replacementTransaction == null) {
			transactionToStart = transaction;
		} else {
			transactionToStart = replacementTransaction;
		}
		// Any error from this step ends with a terminal error, whatever the MposError was. The
		// step is stored in currentStep before it is started.
		currentStep = new OnlineAuthorizationWorkflow(transactionToStart, startPayment, provider, this, new EmptyWorkflowCallback() {
			@Override
			public void onError(MposError error) {
				failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
			}

			@Override
			public void onFinished() {
			}
		});
		currentStep.start();
	}


	private void completePayment() {
		// Used when the online step already returned APPROVED. It skips completePostPayment and
		// the signature check and goes straight to the completion screen.
		setState(PaymentWorkflowState.POST_PAYMENT);
		transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
		showCompletion();
	}

	@Override
	protected void startPostPayment() {
		setState(PaymentWorkflowState.POST_PAYMENT);
		// completePostPayment always runs first. When no signature is required, the transaction is
		// approved at once without a completion screen.
		completePostPayment();

		if (!PaymentWorkflowHelper.isSignatureRequired(transaction)) {
			approve();
			return;
		}

		// A verified signature leads to the completion screen. A rejected signature records an
		// aborted error and aborts as merchant-aborted. An error from the signature step declines
		// the transaction.
		currentStep = new SignatureFragment(transaction, provider, this, new BooleanCallback() {
			@Override
			public void onVerificationResult(boolean verified) {
				if (verified) {
					Log.d("NFCChargeWorkflow", "signature verified, we continue now");
					showCompletion();
				} else {
					Log.d("NFCChargeWorkflow", "signature was NOT verified, aborting now");
					transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
					abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
				}
			}
		}, new EmptyWorkflowCallback() {
			@Override
			public void onError(MposError error) {
				decline();
			}
		});
		currentStep.start();
	}


	private void handleCardPresented(AbstractCardProcessingModule.CardType cardType, MagstripeInformation paymentDetails) {
		// Late card reports after an outcome are ignored so they cannot overwrite payment details
		// or restart detection.
		if (this.decided) {
			return;
		}

		// An EMV card is handled as ICC, an ICC report falls back to magstripe, and a MAGSTRIPE
		// report builds magstripe details. UNKNOWN is only logged, so the workflow waits for the
		// next callback.
		switch (cardType) {
			case EMV:
				handleIccCard();
				break;
			case ICC:
				fallbackToMagstripe();
				break;
			case MAGSTRIPE:
				handleMagstripeCard(paymentDetails);
				break;
			case UNKNOWN:
				Log.e("NFCChargeWorkflow", "UNKNOWN cardType presented");
				break;
		}
	}

	private void handleIccCard() {
		// These are fresh payment details carrying only the ICC source; they are not taken from
		// the transaction.
		DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
		paymentDetails.setSource(PaymentDetailsSource.ICC);
		notifyPaymentDetails(paymentDetails);
	}

	/**
	 * Unlike the other branches, this one changes the transaction's existing details in place:
	 * source UNKNOWN, fallback on, reason CARD_ERROR. It then reports that magstripe fallback is
	 * allowed with an indicator.
	 */
	private void fallbackToMagstripe() {
		((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.UNKNOWN);
		((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
		((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
		notifyCardError(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
	}

	private void handleMagstripeCard(MagstripeInformation paymentDetails) {
		DefaultPaymentDetails pd = new DefaultPaymentDetails();
		pd.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
		PaymentDetailsMagstripeWrapper magstripeDetails = new PaymentDetailsMagstripeWrapper(pd);
		magstripeDetails.setMagstripeInformation(paymentDetails);
		// The scheme is worked out from the masked account number. It is stored both as the
		// details' scheme and, as a display name, in the magstripe wrapper.
		PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(paymentDetails.getMaskedAccountNumber(), true);
		magstripeDetails.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
		pd.setScheme(scheme);

		notifyPaymentDetails(pd);
	}

	private void showCompletion() {
		// The completion prompt shows the status-details code and whether the transaction is a
		// refund. Confirmation leads to checkCompletionStatus, and a display failure ends with a
		// terminal error.
		PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
			@Override
			public void onOperationSuccess(Accessory type, LocalizationPrompt result) {
				checkCompletionStatus();
			}

			@Override
			public void onOperationFailure(Accessory type, MposError error) {
				failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
			}

		}, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
	}

	private void checkCompletionStatus() {
		// Runs on a background task so that the optional two-second pause does not hold up the
		// display listener that called it.
		Task.callInBackground(new Callable<Void>() {
			@Override
			public Void call() throws InterruptedException {
				// A PENDING transaction is approved at once. Every other status shows the
				// completion screen for two seconds first.
				if(transaction.getStatus() == TransactionStatus.PENDING) {
					approve();
				}
				else {
					// keep the completion status on screen for a moment
					Thread.sleep(2000);
					approve();
				}
				return null;
			}
		});

	}

	@Override
	protected void handleFallback(AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
		((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(false);

		// Error types map to card states as follows. Both the ICC-or-MSR switch and a disabled
		// interface wait for any card. An ICC-only switch waits for an ICC card.
		// CARD_NOT_SUPPORTED starts over. Any other type reports the card as not supported.
		if (errorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED) {
			notifyCardError(CardDetectionState.WAITING_FOR_CARD);
		} else if (errorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED) {
			notifyCardError(CardDetectionState.WAITING_FOR_CARD_ICC_ONLY);
		} else if (errorType == AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED) {
			notifyStartOver();
		} else if (errorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_DISABLED) {
			notifyCardError(CardDetectionState.WAITING_FOR_CARD);
		} else {
			notifyCardError(CardDetectionState.CARD_NOT_SUPPORTED);
		}
	}

}
