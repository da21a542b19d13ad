/*
 * Runs a chip-card refund. A processing prompt comes first, then card processing on the reader.
 * When the reader reports the card identified, the card's scheme is checked against the configured
 * processing options, and the refund then goes online through an online fragment followed by an
 * ExecuteTransactionFragment backed by a TransactionLookup. Offline approval, decline, an
 * online-authorization request, cancel, EMV errors and failures each end the refund as an error,
 * void, abort or fallback. After online approval the flow prompts card removal, waits for it,
 * shows a completion prompt and returns success. Each step starts only from the callback of the
 * step before it, and all of them share the transaction, accessory and card module fields, while
 * workflowFragment is reassigned for each online stage.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.core.TransactionService;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.payment.workflow.request.TransactionLookup;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.ProcessingOnDeviceMeasurement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;
import java.util.Locale;

/**
 * Chip refund workflow. Runs card processing on the device first and then
 * completes the refund online.
 */
public class IccRefundWorkflow extends AbstractWorkflow {

	/**
	 * The {@link TransactionLookup} used to execute the refund online.
	 */
	private TransactionLookup onlineProcessor;

	/**
	 * The currently connected {@link PaymentAccessory}.
	 */
	private PaymentAccessory accessory;

	/**
	 * The {@link AbstractCardProcessingModule} of the attached accessory.
	 */
	private AbstractCardProcessingModule cardModule;

	/**
	 * The accessory and its card module are read from the refund here and reused by every later
	 * step, so the refund must already carry an accessory; a null accessory throws a
	 * NullPointerException when its card module is read.
	 */
	public IccRefundWorkflow(TransactionService transactionService, Configuration configuration,
			Locale locale, DefaultTransaction refund,
			WorkflowFragmentFactory workflowFragmentFactory) {
		super(transactionService, configuration, locale, refund, workflowFragmentFactory);
		// Built on the same transaction service as the superclass; only startOnlinePayment uses
		// it, while the online fragment in evaluateCard receives the superclass
		// transactionProcessor instead.
		onlineProcessor = new TransactionLookup(transactionService);

		this.accessory = refund.getAccessory();
		this.cardModule = accessory.getCardProcessingModule();
	}

	@Override
	protected void internalStart() {
		// Cancels the display module's idle-screen timeout before the first prompt is shown, then
		// resets the detailed customer verification to NONE; the cast requires the payment details
		// to be DefaultPaymentDetails, otherwise a ClassCastException is thrown.
		this.accessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
		((DefaultPaymentDetails) this.transaction.getPaymentDetails())
				.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
		awaitAccessoryReady();
	}

	/**
	 * Prompt the 'Processing transaction' screen and wait for it to finish.
	 * Then start card processing.
	 */
	private void awaitAccessoryReady() {

		// The state is propagated before the prompt is requested, so listeners see
		// AWAITING_EXECUTION while the prompt is on screen.
		this.transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

		// The reader is started only from the prompt's success callback; if the prompt fails, the
		// refund ends with ERROR_TERMINAL_ERROR and card processing never begins.
		PaymentWorkflowHelper.showPromptWithType(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
			@Override
			public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
				startCardProcessing();
			}

			@Override
			public void onOperationFailure(Accessory accessory, MposError error) {
				errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
			}

		}, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
	}

	/**
	 * Start card processing on the accessory and react to the reader's
	 * callbacks.
	 */
	private void startCardProcessing() {

		// Stays null when the accessory has no whitelist accessory, and is passed as the last
		// argument of startTransaction either way.
		Integer transactionCounter = null;
		WhitelistAccessory whitelistAccessory = accessory.getWhitelistAccessory();
		if (whitelistAccessory != null) {
			transactionCounter = whitelistAccessory.getTransactionCounter();
		}

		// The measurement opened here is closed by the outcome callbacks with reportEnd or
		// reportEndWithError; appSelection, pinUpdate and the other intermediate callbacks leave
		// it open.
		ProcessingOnDeviceMeasurement.reportBegin(getProfiler());

		cardModule.startTransaction(transaction, false, getAidEvaluator(), new CardProcessingStartTransactionListener() {
			
			@Override
			public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
				// A refund that the reader approves offline is not accepted: the TC data is still
				// stored on the workflow's transaction, and then the refund ends with
				// ERROR_APPROVED_OFFLINE.
				ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");

				PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(IccRefundWorkflow.this.transaction.getPaymentDetails());
				PaymentWorkflowHelper.storeIccData(iccWrapper.getDataTc(), IccRefundWorkflow.this.transaction);

				errorTransaction(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, new DefaultMposError(ErrorType.ACCESSORY_ERROR,
						"The reader incorrectly approved the transaction offline"));
			}

			@Override
			public void declined(PaymentAccessory accessory,
								 DefaultTransaction transaction) {

				ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "declined");

				// The AAC data is stored before the void, so the declined transaction keeps the
				// card's cryptogram data.
				PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(IccRefundWorkflow.this.transaction.getPaymentDetails());
				PaymentWorkflowHelper.storeIccData(iccWrapper.getDataAac(), IccRefundWorkflow.this.transaction);
				voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);

			}

			@Override
			public void onlineAuthorization(PaymentAccessory accessory,
					DefaultTransaction transaction) {
				ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "declined");
				

				// The ARQC data is stored, then the detailed customer verification is computed for
				// the workflow's transaction, and the bypassed verification methods are read from
				// the callback's transaction and added to the workflow's own. After that the
				// refund is voided as declined.
				PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(IccRefundWorkflow.this.transaction.getPaymentDetails());
				PaymentWorkflowHelper.storeIccData(iccWrapper.getDataArqc(), IccRefundWorkflow.this.transaction);

				PaymentDetailsCustomerVerificationDetailed customerVerification = PaymentDetailsCustomerVerificationHelper
						.getCustomerVerificationDetailed(IccRefundWorkflow.this.transaction);
				((DefaultPaymentDetails) IccRefundWorkflow.this.transaction.getPaymentDetails())
					.setCustomerVerificationDetailed(customerVerification);
				((DefaultPaymentDetails)IccRefundWorkflow.this.transaction.getPaymentDetails()).
					addBypassedVerificationMethods(((DefaultPaymentDetails)transaction.getPaymentDetails()).getBypassedVerificationMethods());
				voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
			}

			@Override
			public void appSelection(PaymentAccessory accessory,
									 DefaultTransaction transaction,
									 List<ApplicationInformation> applications) {

				// The measurement stays open here; the reader's next result arrives at this same
				// listener once continueWithApplication has run.
				selectApplication(applications);

			}

			@Override
			public void cancel(PaymentAccessory accessory,
					DefaultTransaction transaction,
					AbstractCardProcessingModule.CancelReason reason) {
				ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");

				// Unlike approved and declined, this reads the AAC data from the callback's
				// transaction parameter and stores it there, not on the workflow's transaction
				// field.
				PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
				PaymentWorkflowHelper.storeIccData(iccWrapper.getDataAac(), transaction);

				handleCancelReason(reason);

			}

			@Override
			public void emvError(PaymentAccessory accessory,
					DefaultTransaction transaction,
					AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
				// The error details for the measurement are built from emvErrorType and
				// fallbackStatus, and the outcome is left to handleEmvError with the same two
				// values.
				ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), ProcessingOnDeviceMeasurement.informationFromEmvError(transaction, emvErrorType, fallbackStatus));
				handleEmvError(emvErrorType, fallbackStatus);
			}

			@Override
			public void pinUpdate(PaymentAccessory accessory,
					DefaultTransaction transaction, PinInformation pinInfo, String[] message) {
				// Only forwards the PIN information to the accessory; the transaction state is not
				// changed.
				PaymentWorkflowHelper.postPinInformationUpdate(accessory, pinInfo);
			}

			@Override
			public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction transaction) {
				// Answers false for every accessory and transaction.
				return false;
			}

			@Override
			public void identified(PaymentAccessory accessory,
					DefaultTransaction transaction) {
				Log.t("PaymentIccRefundWorkflow", "got identified callback, now evaluating card");

				PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(IccRefundWorkflow.this.transaction.getPaymentDetails());
				// The ARQC data is stored before evaluateCard runs, so it is already on the
				// transaction when the online fragments start.
				PaymentWorkflowHelper.storeIccData(iccWrapper.getDataArqc(), IccRefundWorkflow.this.transaction);

				
				ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "evaluate card");

				evaluateCard();
			}

			@Override
			public boolean dccSelection(PaymentAccessory paymentAccessory,
					DefaultTransaction defaultTransaction) {
				// Answers false for every accessory and transaction.
				return false;
			}

			@Override
			public void failure(PaymentAccessory accessory,
					DefaultTransaction transaction, MposError error) {
				ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
				
				PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
				PaymentWorkflowHelper.storeIccData(iccWrapper.getDataAac(), transaction);

				// Precedence: a transaction whose status is already ERROR keeps its own status
				// details code. For example, a status of ERROR together with a battery-low error
				// still uses the transaction's code. Otherwise a battery-low error maps to
				// ERROR_TERMINAL_BATTERY_LOW, and any other error maps to ERROR_TERMINAL_ERROR.
				if (transaction.getStatus() == TransactionStatus.ERROR) {
					errorTransaction(transaction.getStatusDetails().getCode(), error);
				} else if (error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
					errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW, error);
				} else {
					errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
				}
			}

			@Override
			public void alternativeCard(PaymentAccessory accessory,
					DefaultTransaction transaction,
					AbstractCardProcessingModule.CardType cardType,
					MagstripeInformation magstripeInformation,
					boolean showStatusReading) {
				// The measurement is closed and the refund ends as an error, since this workflow
				// does not process an alternative card.
				ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "alternative card");
				errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, new DefaultMposError(ErrorType.ACCESSORY_ERROR,
						"The reader reported an alternative card during chip processing"));
			}

			@Override
			public void manualApplicationSelection(PaymentAccessory accessory, DefaultTransaction transaction) {
				
			}
		}, transactionCounter);

	}

	/**
	 * Invoked when the card has been identified. Checks that the scheme is
	 * supported. If it is, continues with the online step, otherwise returns
	 * a fallback.
	 */
	private void evaluateCard() {
		// Called only from the identified callback, after the card's data is on the transaction.
		Log.d("PaymentIccRefundWorkflow", "evaluateCard");

		ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
		DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
		// The check uses both the scheme and the source from the payment details, so the same
		// scheme can be allowed for one source and refused for another.
		boolean schemeAllowed = processingOptionsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource());
		if (schemeAllowed) {
			// Verification is reset to NONE before going online; this overwrites whatever the
			// reader set during processing.
			paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

			// The online fragment is stored in workflowFragment and started at once. Its DCC
			// listener either moves on to startOnlinePayment or aborts the refund as
			// shopper-aborted.
			workflowFragment = getFragmentFactory().createOnlineFragment(transaction, transactionProcessor,
					new DccSelectionListener() {

						@Override
						public void success() {
							startOnlinePayment();
						}

						@Override
						public void aborted() {
							abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
						}

					});
			workflowFragment.start();
		} else {
			// For an unsupported scheme no online call is made, and the workflow returns a
			// CARD_NOT_SUPPORTED fallback.
			returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
		}
	}

	/**
	 * Prompt application selection to the customer.
	 * 
	 * @param applications
	 *            the list of applications on the card.
	 */
	private void selectApplication(List<ApplicationInformation> applications) {
		// The prompt lines are built from the transaction and centered for the accessory display
		// before the request is sent.
		LocalizationPromptParameters parameters = LocalizationPromptParameters.createFromTransaction(transaction, LocalizationPrompt.APPLICATION_SELECTION).build();
		String[] messages = LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);

		// AWAITING_APPLICATION_SELECTION is propagated before the selection request, so listeners
		// see it while the customer chooses.
		transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);
		transaction.getAccessory().getInteractionModule().requestApplicationSelection(applications, messages, new InteractionApplicationSelectionListener() {
			@Override
			public void success(Accessory accessory, List<ApplicationInformation> applications, ApplicationInformation selectedApplication) {
				confirmApplicationSelection(selectedApplication);
			}

			@Override
			public void failure(Accessory accessory, List<ApplicationInformation> applications, MposError error) {
				// Uses the argument-less errorTransaction, unlike the reader callbacks, which pass
				// an explicit status code and error.
				errorTransaction();
			}
		});
	}

	/**
	 * Show the processing transaction screen.
	 * 
	 * @param applicationInformation
	 *            the selected application information.
	 */
	private void confirmApplicationSelection(final ApplicationInformation applicationInformation) {
		// The processing prompt is shown again after the choice, and only its success tells the
		// reader to continue with the selected application.
		PaymentWorkflowHelper.showPromptWithType(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
			@Override
			public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
				continueWithApplication(applicationInformation);
			}

			@Override
			public void onOperationFailure(Accessory accessory, MposError error) {
				errorTransaction();
			}

		}, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
	}

	/**
	 * Signal to the reader device that it can continue with the selected
	 * application.
	 * 
	 * @param applicationInformation
	 *            the application information of the selected application.
	 */
	private void continueWithApplication(final ApplicationInformation applicationInformation) {
		// The success callback has nothing to do because the reader's next result, such as
		// identified or declined, comes through the listener registered in startCardProcessing.
		cardModule.continueTransactionWithAppSelection(transaction, applicationInformation, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {
			@Override
			public void onOperationSuccess(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
				
			}

			@Override
			public void onOperationFailure(PaymentAccessory paymentAccessory, MposError error) {
				errorTransaction();
			}
		});
	}

	/**
	 * Start the online payment step.
	 */
	private void startOnlinePayment() {
		// IN_PAYMENT is set before the fragment is created, so the workflow state changes before
		// any server call begins.
		updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);

		// This fragment replaces the online fragment in workflowFragment and executes the refund
		// through onlineProcessor, with this workflow passed as its owner.
		workflowFragment = new ExecuteTransactionFragment(transaction, this, onlineProcessor, new TransactionResultAdapter() {
			@Override
			public void approved() {
				promptCardRemoval();
			}

			@Override
			public void pending() {
				// A pending server result is not accepted for a refund and ends it as an invalid
				// server response.
				errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE,
						"Server response indicated an invalid state"));
			}

			@Override
			public void failure(MposError error) {
				errorTransaction(error);
			}

			@Override
			public void decline() {
				// A server decline voids the refund with the same code that an on-reader decline
				// uses.
				voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
			}

			@Override
			public void replaced(DefaultTransaction formerTransaction, DefaultTransaction replacementTransaction) {

			}

			@Override
			public void unableToGoOnline(final MposError error) {
				// Failing to reach the server ends the refund with the error as given, with no
				// terminal-specific status code.
				errorTransaction(error);
			}
		});
		workflowFragment.start();
	}

	/**
	 * Prompt card removal to the shopper.
	 */
	private void promptCardRemoval() {
		// POST_PAYMENT is set again in waitForCardRemoval and completeTransaction; repeating it
		// sets the same state each time.
		updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

		this.transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

		// The prompt text depends on the current status details code, the type and the workflow of
		// the transaction; card removal is awaited only after the prompt succeeds.
		PaymentWorkflowHelper.showStatusCodePrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
			@Override
			public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
				waitForCardRemoval();
			}

			@Override
			public void onOperationFailure(Accessory accessory, MposError error) {
				errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
			}

		}, LocalizationPrompt.REMOVE_CARD_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow());
	}

	/**
	 * Wait for the card to be removed.
	 */
	private void waitForCardRemoval() {
		updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

		// Successful removal leads to the completion prompt; a removal failure ends the refund
		// with ERROR_TERMINAL_ERROR.
		cardModule.detectCardRemoval(new CardProcessingRemoveCardListener() {

			@Override
			public void success(PaymentAccessory accessory) {
				completeTransaction();
			}

			@Override
			public void failure(PaymentAccessory accessory, MposError error) {
				errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
			}

			@Override
			public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason) {
				// a cancel during card removal is ignored
			}
		}, true);

	}

	/**
	 * Prompt the completion screen and then return success.
	 */
	private void completeTransaction() {
		updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

		// AWAITING_COMPLETION is propagated before the completion prompt, and the prompt uses the
		// same status-code parameters as the removal prompt.
		this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

		PaymentWorkflowHelper.showStatusCodePrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

			@Override
			public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
				returnSuccess();
			}

			@Override
			public void onOperationFailure(Accessory accessory, MposError error) {
				// the result is successful even if the completion prompt fails
				returnSuccess();
			}

		}, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow());
	}



}
