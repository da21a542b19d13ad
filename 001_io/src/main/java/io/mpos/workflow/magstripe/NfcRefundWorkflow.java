/*
 * Runs a contactless refund on the payment accessory. It shows the present-card prompt, then
 * starts an NFC transaction whose listener callbacks receive the kernel's outcome and store the
 * matching ICC tag set. Online authorization, approval and decline results pass through
 * checkSupportAndStartDcc into step3_1_execute, and each server result then goes through
 * completeTransaction. The transaction's approval type flag, reset to OFFLINE at start and raised
 * to ONLINE by onlineAuthorization, decides how approved results and completion are handled. The
 * contactlessHandled flag makes swipe or insert events arriving after a kernel result be ignored.
 */
package io.mpos.workflow.magstripe;

import bolts.Task;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.workflow.callbacks.SuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.card.CardRemovalWatcher;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class NfcRefundWorkflow extends PaymentWorkflow {
	// Set once the contactless kernel produced a result; later alternative card events are ignored.
	boolean contactlessHandled;

	public NfcRefundWorkflow(final TransactionOperations transactionOperations, final Configuration configuration, final Locale locale, final DefaultTransaction transaction) {
		super(transactionOperations, configuration, locale, transaction);
	}

	@Override
	protected final void internalStart() {
		Log.i("NFCRefundWorkflow", "starting...");

		// Cleared on every start so that alternativeCard events are acted on until the kernel
		// reports online authorization, approval or decline.
		this.contactlessHandled = false;
		// OFFLINE is the baseline; only onlineAuthorization switches it to ONLINE, and approved,
		// declined and completeTransaction all branch on this value.
		this.transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);

		this.transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        this.transaction.propagateStateChange(TransactionState.AWAITING_CARD);

		// The NFC transaction starts only after the prompt is shown successfully; a display
		// failure ends the refund as a terminal error without touching the card reader.
		PaymentWorkflowHelper.displayPrompt(this.transaction.getAccessory(),
													new GenericOperationSuccessFailureListener() {
														@Override
														public final void onOperationSuccess(final Object status,
																							 final Object additionalInformation) {
															NfcRefundWorkflow.this.startNfcTransaction();
														}

														@Override
														public final void onOperationFailure(final Object status,
																							 final MposError error) {
															NfcRefundWorkflow.this.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
														}
													}, LocalizationPrompt.PRESENT_CARD, this.createAmountString());
	}

	final void startNfcTransaction() {
		// The interface set passed to the reader is derived from the processing options, starting
		// from MAGSTRIPE and ICC; card events on those interfaces come back through
		// alternativeCard.
		final EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = CardRemovalWatcher.getActiveInterfaces(this.getConfiguration().getProcessingOptionsContainer(),
                EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,AbstractCardProcessingModule.ActiveInterface.ICC));
		// Alias for NfcRefundWorkflow.this, used by the nested anonymous classes below.
		final NfcRefundWorkflow workflow = this;
		this.transaction.getAccessory().getCardProcessingModule().startNFCTransaction(this.transaction,
                activeInterfaces,
				new CardProcessingStartTransactionListener() {
					@Override
					public void identified(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
						// The refund flow does not use an identification step, so if one is
						// reported the AAC tags are stored and the transaction ends with an
						// internal inconsistency error.
						final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) defaultTransaction.getPaymentDetails());
						PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), defaultTransaction);
						workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Identification steps was triggered incorrectly"));
					}

					@Override
					public boolean dccSelection(final PaymentAccessory paymentAccessory, final DefaultTransaction defaultTransaction) {
						// Returning false declines DCC selection at this point; the workflow's own
						// DCC step runs later from checkSupportAndStartDcc.
						return false;
					}

					@Override
					public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
						return true;
					}

					@Override
					public final void pinUpdate(final PaymentAccessory paymentAccessory, final DefaultTransaction defaultTransaction, final
					PinInformation pinInformation, final String[] effectivePollingModes) {
						NfcRefundWorkflow.handlePinUpdate(paymentAccessory, defaultTransaction, pinInformation);
					}

					@Override
					public final void emvError(final PaymentAccessory paymentAccessory, final DefaultTransaction defaultTransaction,
											   final AbstractCardProcessingModule.EmvErrorType emvErrorType,
											   final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
						// handleEmvError runs on a bolts background thread rather than on the
						// accessory's callback thread, so this callback returns at once.
						Task.callInBackground(new Callable<Object>() {
							@Override
							public Object call() throws InterruptedException {
								// Short delay before handling the EMV error
								Thread.sleep(1000);
								workflow.handleEmvError(emvErrorType, fallbackStatus);
								return null;
							}
						});
					}

					@Override
					public final void failure(final PaymentAccessory paymentAccessory, final DefaultTransaction defaultTransaction,
											  final MposError mposError) {
						NfcRefundWorkflow.this.handleIccError(defaultTransaction, mposError);
					}

					@Override
					public final void cancel(final PaymentAccessory paymentAccessory,
											 final DefaultTransaction defaultTransaction,
											 final AbstractCardProcessingModule.CancelReason cancelReason) {
						NfcRefundWorkflow.this.handleCancel(defaultTransaction, cancelReason);
					}

					@Override
					public final void onlineAuthorization(final PaymentAccessory paymentAccessory, final DefaultTransaction defaultTransaction) {
						// Marks the kernel result as received, so later alternativeCard events are
						// ignored.
						contactlessHandled = true;
						// Switching to ONLINE here makes a later approved callback take its online
						// branch and makes completeTransaction run step3_2_executeOnAccessory
						// instead of finalizing locally.
						NfcRefundWorkflow.this.transaction.getFlags().setApprovalType(TransactionFlags
																					  .ApprovalType.ONLINE);
						final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) NfcRefundWorkflow.this.transaction.getPaymentDetails());
						// The ARQC tag set is applied before the customer verification method is
						// read from the transaction and stored on the payment details.
						PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataArqc(), NfcRefundWorkflow.this.transaction);
						final PaymentDetailsCustomerVerificationDetailed cvmUsed
								= PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(NfcRefundWorkflow.this.transaction);
						((DefaultPaymentDetails) NfcRefundWorkflow.this.transaction.getPaymentDetails()).
								setCustomerVerificationDetailed(cvmUsed);
						checkSupportAndStartDcc();
					}

					@Override
					public final void approved(final PaymentAccessory paymentAccessory, final DefaultTransaction defaultTransaction) {
						contactlessHandled = true;
						final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) NfcRefundWorkflow.this.transaction.getPaymentDetails());
						PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), NfcRefundWorkflow.this.transaction);
						// A refund is expected to be approved online; an offline approval takes
						// the else branch and is sent to the server like an online authorization.
						if (NfcRefundWorkflow.this.transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
							Log.d("NFCRefundWorkflow", "Transaction approved online.");
							// With the external route only a PENDING status is finalized; any
							// other status, APPROVED included, voids the transaction as a card or
							// terminal decline.
							if (NfcRefundWorkflow.this.transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
								Log.d("NFCRefundWorkflow", "Executing post payment workflow with execute route external");
								final PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(workflow.transaction.getPaymentDetails());
								if (TransactionStatus.PENDING != workflow.transaction.getStatus()) {
									NfcRefundWorkflow.this.voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
								} else {
									PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataTc(), workflow.transaction);
									workflow.step6_finalize();
								}
							} else {
								Log.d("NFCRefundWorkflow", "Executing post payment workflow");

								final PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(workflow.transaction.getPaymentDetails());
								// On the internal route PENDING is finalized, APPROVED moves to
								// post payment, shows the completed status and returns success,
								// and any other status voids the transaction.
								if (TransactionStatus.PENDING == workflow.transaction.getStatus()) {
									PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataTc(), workflow.transaction);
									workflow.step6_finalize();
								} else if (TransactionStatus.APPROVED == workflow.transaction.getStatus()) {
									PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataTc(), workflow.transaction);
									workflow.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
									workflow.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
									// Success is returned only after the accessory confirms the
									// status display; a display failure turns the finished refund
									// into a terminal error.
									PaymentWorkflowHelper.displayStatusCode(workflow.transaction.getAccessory(),
																			new GenericOperationSuccessFailureListener() {
																				@Override
																				public final void onOperationSuccess(final Object status,
																													 final Object additionalInformation) {
																					NfcRefundWorkflow.this.returnSuccess();
																				}

																				@Override
																				public final void onOperationFailure(final Object status,
																													 final MposError error) {
																					NfcRefundWorkflow.this.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
																				}
																			}, LocalizationPrompt.COMPLETED_WITH_STATUS, NfcRefundWorkflow.this.transaction.getStatusDetails().getCode(), NfcRefundWorkflow.this.transaction.getType().isRefund());
								} else {
									NfcRefundWorkflow.this.voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
								}
							}
						} else {
							// Example: approved arrives while the type is still OFFLINE; the type
							// stays OFFLINE, the ARQC tags are applied and the refund goes through
							// the scheme check, DCC and server execution, after which
							// completeTransaction takes its offline branch.
							Log.d("NFCRefundWorkflow", "Transaction falsely approved offline. Voiding transaction");
							NfcRefundWorkflow.this.transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
							PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(NfcRefundWorkflow.this.transaction.getPaymentDetails());
							PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataArqc(), NfcRefundWorkflow.this.transaction);
							checkSupportAndStartDcc();
						}
					}

					@Override
					public final void declined(final PaymentAccessory paymentAccessory, final DefaultTransaction defaultTransaction) {
						// A decline still goes to the server: AAC tags are applied and the refund
						// continues through checkSupportAndStartDcc.
						contactlessHandled = true;
						final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(NfcRefundWorkflow.this.transaction.getPaymentDetails());
						PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), NfcRefundWorkflow.this.transaction);
						// An ONLINE type set by an earlier onlineAuthorization is kept; any other
						// value is forced to OFFLINE.
						if (!NfcRefundWorkflow.this.transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.ONLINE)) {
							NfcRefundWorkflow.this.transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
						}
						// Copies the AAC data into the ARQC slot of the payment details, so the
						// steps that follow find the decline cryptogram data there.
						iccWrapper.setDataArqc(iccWrapper.getDataAac());
						checkSupportAndStartDcc();
					}

					@Override
					public final void appSelection(final PaymentAccessory paymentAccessory, final DefaultTransaction defaultTransaction, final List<ApplicationInformation> applicationInformations) {

					}

					@Override
					public void alternativeCard(final PaymentAccessory paymentAccessory,
												final DefaultTransaction defaultTransaction,
												final AbstractCardProcessingModule.CardType cardType,
												final MagstripeInformation magstripeInformation) {
						// Guard for the existing flag: once any kernel result arrived, a swipe or
						// insert reported afterwards must not start a second card path.
						if (contactlessHandled) {
							Log.t("NFCRefundWorkflow", "Skipping alternative card detection. We already have a contactless card");
							return;
						}
						// EMV and MAGSTRIPE hand new payment details to
						// returnAlternativeCardPresented; ICC marks the current details as a
						// card-error fallback; UNKNOWN and any card type not listed are only
						// logged or ignored, leaving the NFC transaction as it is.
						switch (cardType) {
							case EMV:
								// Fresh details carrying only the ICC source are handed on, rather
								// than the transaction's current payment details.
								final DefaultPaymentDetails paymentDetailsIcc = new DefaultPaymentDetails();
								paymentDetailsIcc.setSource(PaymentDetailsSource.ICC);
								NfcRefundWorkflow.this.returnAlternativeCardPresented(paymentDetailsIcc);
								break;
							case UNKNOWN:
								Log.e("NFCRefundWorkflow", "UNKNOWN cardType presented");
								break;
							// Here the transaction's own payment details are changed in place, so
							// the fallback flag and the CARD_ERROR reason stay on the transaction
							// reported through returnFallback.
							case ICC:
								((DefaultPaymentDetails) NfcRefundWorkflow.this.transaction.getPaymentDetails()).setFallback(true);
								((DefaultPaymentDetails) NfcRefundWorkflow.this.transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
								NfcRefundWorkflow.this.returnFallback(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
								break;
							case MAGSTRIPE:
								final DefaultPaymentDetails paymentDetailsMagstripe =  new DefaultPaymentDetails();
								paymentDetailsMagstripe.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
								final PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetailsMagstripe);
								paymentDetailsMagstripeWrapper.setMagstripeInformation(magstripeInformation);
								// The scheme is derived from the masked account number on the
								// stripe and is stored both as a scheme name on the wrapper and as
								// the scheme of the new details.
								final PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true);
								paymentDetailsMagstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
								paymentDetailsMagstripe.setScheme(scheme);
								NfcRefundWorkflow.this.returnAlternativeCardPresented(paymentDetailsMagstripe);
								break;
						}
					}
				});
	}

	/**
	 * Entry point for every kernel result that goes on to the server: a scheme and source pair not
	 * allowed by the processing options ends in a CARD_NOT_SUPPORTED fallback and nothing is
	 * executed.
	 */
	final void checkSupportAndStartDcc() {
		final ProcessingOptionsContainer processingOptionsContainer = this.getConfiguration().getProcessingOptionsContainer();
		if (!processingOptionsContainer.isSchemeAllowed(this.transaction.getPaymentDetails().getScheme(), this.transaction.getPaymentDetails().getSource())) {
			this.returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
		} else {
			((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
			// Execution starts only from the DCC success callback, so step3_1_execute never runs
			// before the DCC workflow reports success.
			this.startDccWorkflow(new SuccessCallback() {
				@Override
				public final void success() {
					step3_1_execute();
				}
			});
		}
	}

	@Override
	protected final void step3_1_execute() {
		// The fragment is kept in workflowFragment before execute is called on it.
		this.updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
		(this.workflowFragment = new ExecuteTransactionFragment(this.transaction, this, new TransactionCallbacks() {
			@Override
			public void approved() {
				// Approved, declined and pending server results all go through
				// completeTransaction, which chooses the next step from the approval type rather
				// than from the server result.
				NfcRefundWorkflow.this.completeTransaction();
			}

			@Override
			public void failure(final MposError mposError) {
				// Server failures and an inability to go online are both mapped to a status
				// details code by getStatusDetailsCodeForServerError and end as errors.
				NfcRefundWorkflow.this.errorTransaction(NfcRefundWorkflow.this.getStatusDetailsCodeForServerError(mposError, NfcRefundWorkflow.this.transaction), mposError);
			}

			@Override
			public void decline() {
				NfcRefundWorkflow.this.completeTransaction();
			}

			@Override
			public void pending() {
				NfcRefundWorkflow.this.completeTransaction();
			}

			@Override
			public void replaced(final DefaultTransaction previousTransaction, final DefaultTransaction newTransaction) {

			}

			@Override
			public void unableToGoOnline(final MposError mposError) {
				NfcRefundWorkflow.this.errorTransaction(NfcRefundWorkflow.this.getStatusDetailsCodeForServerError(mposError, NfcRefundWorkflow.this.transaction), mposError);
			}
		})).execute();
	}

	/**
	 * The AAC tag set is applied before the error is reported, so the failed transaction keeps the
	 * card's decline data.
	 */
	protected final void handleIccError(final DefaultTransaction iccTransaction, final MposError mposError) {
		final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) iccTransaction.getPaymentDetails());
		PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), iccTransaction);
		this.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
	}

	/**
	 * Static, so it touches only the passed transaction and accessory; the state is set only when
	 * it is not already AWAITING_PIN, and the PIN entry screen is shown on every update.
	 */
	protected static void handlePinUpdate(final PaymentAccessory paymentAccessory, final DefaultTransaction iccTransaction, final PinInformation pinInformation) {
		if (!TransactionState.AWAITING_PIN.equals(iccTransaction.getState())) {
			iccTransaction.setState(TransactionState.AWAITING_PIN);
		}
		PaymentWorkflowHelper.displayPinEntry(paymentAccessory, pinInformation);
	}

	/**
	 * USER_CANCELED maps to shopper aborted and NFC_TIMED_OUT to present-card timeout; any other
	 * reason, null included, is reported as the shopper removing the card.
	 */
	protected final void handleCancel(final DefaultTransaction iccTransaction, final AbstractCardProcessingModule.CancelReason cancelReason) {
		final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) iccTransaction.getPaymentDetails());
		PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), iccTransaction);
		if (AbstractCardProcessingModule.CancelReason.USER_CANCELED.equals(cancelReason)) {
			this.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
		} else if (AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT.equals(cancelReason)) {
			this.abortTransaction(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
		} else {
			this.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
		}
	}

	/**
	 * Example: an offline decline comes back from the server as decline, the type is still
	 * OFFLINE, so the status is shown and step6_finalize runs on a background thread after the
	 * 2000 ms pause.
	 */
	final void completeTransaction() {
		if (this.transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.OFFLINE)) {
			PaymentWorkflowHelper.displayStatusCode(this.transaction.getAccessory(),
													new GenericOperationSuccessFailureListener() {
														@Override
														public final void onOperationSuccess(final Object status,
																							 final Object additionalInformation) {
															// Keep the status on the display for a moment before finalizing
															Task.callInBackground(new Callable<Object>() {
																@Override
																public Object call() throws InterruptedException {
																	// Runs off the callback thread, so the pause does
																	// not block the accessory listener.
																	Thread.sleep(2000);

																	NfcRefundWorkflow.this.step6_finalize();

																	return null;
																}
															});
														}

														@Override
														public final void onOperationFailure(final Object status,
																							 final MposError error) {
															NfcRefundWorkflow.this.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
														}
													},
													LocalizationPrompt.COMPLETED_WITH_STATUS,
													this.transaction.getStatusDetails().getCode(),
													this.transaction.getType().isRefund());
		} else {
			// After onlineAuthorization the type is ONLINE, so the server result goes to
			// step3_2_executeOnAccessory with true instead of being finalized here.
			this.step3_2_executeOnAccessory(true);
		}
	}
}
