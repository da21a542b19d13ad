/*
 * Runs a chip-card payment or refund on a payment accessory. It shows a processing prompt, then
 * starts card processing with a listener whose callbacks decide how the transaction ends. When the
 * card is identified and its scheme is allowed, the code runs a currency-conversion step and then
 * an online execution fragment. An approval leads to a remove-card prompt, card-removal detection
 * and a completion prompt before success is returned. All anonymous listeners share the workflow's
 * transaction, its internal workflow state and its workflowFragment field, and each step starts
 * only from the success callback of the step before it.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.workflow.callbacks.SuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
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
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.util.List;
import java.util.Locale;

/**
 * Workflow for EMV (chip) cards: the card is only identified on the terminal, the transaction itself is executed online.
 */
public final class EmvPaymentWorkflow extends PaymentWorkflow {
	
	/**
	 * Passes everything to the superclass; this workflow keeps no fields of its own, so all state
	 * lives in the inherited transaction and configuration.
	 */
	public EmvPaymentWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
		super(transactionOperations, configuration, locale, transaction);
	}

	/**
	 * Entry point of the workflow; every later step is chained through asynchronous callbacks, so
	 * this method returns before the transaction ends.
	 */
	@Override
	protected final void internalStart() {
		
		// Cancels the display's pending idle-screen timeout before the workflow starts writing its
		// own prompts.
		transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
		((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        // Holds the outer instance because inside the anonymous listeners below, this refers to
        // the listener, not to the workflow.
        final EmvPaymentWorkflow workflow = this;
		final AbstractPaymentAccessory accessory = transaction.getAccessory();
		
		// The state is set to AWAITING_EXECUTION before any accessory interaction, so listeners
		// see this state while the first prompt is shown.
		transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
		
		// Card processing starts only once this prompt is shown; a display failure ends the
		// transaction with a terminal error instead. The last argument picks PROCESSING_REFUND for
		// REFUND transactions and PROCESSING_TRANSACTION for all other types.
		PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
			@Override
			public void onOperationFailure(final Object caller, MposError mposError) {
				workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
			}

			@Override
			public void onOperationSuccess(final Object caller, final Object parameter) {
				// Fetched again as a PaymentAccessory for the card-processing calls; it shadows
				// the outer accessory variable inside this callback.
				final PaymentAccessory accessory = workflow.transaction.getAccessory();
				// Stays null when the accessory has no whitelist accessory, and is passed in that
				// form as the last argument of startTransaction.
				Integer transactionCounter = null;
				final WhitelistAccessory whitelistAccessory = accessory.getWhitelistAccessory();
				if (whitelistAccessory != null) {
					transactionCounter = whitelistAccessory.getTransactionCounter();
				}		

        // The listener below receives every outcome the card processing module reports for this
        // transaction, from application selection to cancellation.
        accessory.getCardProcessingModule().startTransaction(workflow.transaction, new CardProcessingStartTransactionListener() {
        @Override
        public void approved(final PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
            // Reads the TC cryptogram data from the payment details and copies those ICC tags onto
            // the transaction before voidTransaction is called.
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(workflow.transaction.getPaymentDetails());
            PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataTc(), workflow.transaction);
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }

        @Override
        public void declined(final PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
            // Same pattern as approved, but with the AAC data, before the transaction is voided
            // with the declined code.
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(workflow.transaction.getPaymentDetails());
            PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataAac(), workflow.transaction);
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }

        @Override
        public void onlineAuthorization(final PaymentAccessory paymentAccessory, final DefaultTransaction transaction) {
            // Copies the ARQC data onto the transaction, then derives the detailed customer
            // verification from the transaction and stores it in the payment details.
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(workflow.transaction.getPaymentDetails());
            PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataArqc(), workflow.transaction);
            PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(workflow.transaction);
            ((DefaultPaymentDetails) workflow.transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);

            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }


        // Called when the card offers several applications; the cardholder's choice is passed back
        // to the card processing module.
        @Override
        public void appSelection(final PaymentAccessory paymentAccessory, final DefaultTransaction transaction, final List<ApplicationInformation> applications) {
            // Builds the selection prompt centred to the display's line width and localized in the
            // accessory's locale.
            final String[] applicationSelectionPrompt = (LocalizationServer.getInstance().getCenteredLocalizationArray(workflow.transaction.getAccessory().getLocale(), workflow.transaction.getAccessory().getDisplayModule().getLineWidth(), LocalizationPrompt.APPLICATION_SELECTION));
            // Any failure, either in the selection itself or in the prompts after it, ends the
            // transaction through errorTransaction without a status code.
            workflow.transaction.getAccessory().getInteractionModule().requestApplicationSelection(applications, applicationSelectionPrompt, new InteractionApplicationSelectionListener() {
                @Override
                public void success(final Accessory accessory, final List<ApplicationInformation> applications, final ApplicationInformation applicationInformation) {
                    // A processing prompt is shown first; the chosen application is passed to the
                    // card module only if that prompt succeeds.
                    PaymentWorkflowHelper.displayPrompt(workflow.transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
                        @Override
                        public void onOperationFailure(final Object caller, final MposError mposError) {
                            workflow.errorTransaction();
                        }

                        @Override
                        public void onOperationSuccess(final Object caller, final Object parameter) {
                            // The success handler below is empty, so this step triggers no further
                            // workflow action of its own.
                            workflow.transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(workflow.transaction, applicationInformation, new GenericOperationSuccessFailureListener() {
                                @Override
                                public void onOperationFailure(final Object caller, final MposError mposError) {
                                    workflow.errorTransaction();
                                }

                                @Override
                                public void onOperationSuccess(final Object caller, final Object parameter) {

                                }
                            });
                        }
                    }, workflow.transaction.getType() == TransactionType.REFUND ? LocalizationPrompt.PROCESSING_REFUND : LocalizationPrompt.PROCESSING_TRANSACTION);

                }

                @Override
                public void failure(final Accessory accessory, final List<ApplicationInformation> list, final MposError mposError) {
                    workflow.errorTransaction();
                }
            });
        }

        // Forwards PIN entry progress from pinInformation to the accessory's display.
        @Override
        public void pinUpdate(final PaymentAccessory paymentAccessory, DefaultTransaction transaction, final PinInformation pinInformation, String[] pinLocalizationPrompt) {
            PaymentWorkflowHelper.displayPinEntry(paymentAccessory, pinInformation);
        }


        // Returns false to the module; the only currency-conversion step in this workflow is
        // startDccWorkflow, called from identified below.
        @Override
        public boolean dccSelection(final PaymentAccessory paymentAccessory, final DefaultTransaction transaction) {
            return false;
        }

        @Override
        public void alternativeCard(final PaymentAccessory paymentAccessory, final DefaultTransaction transaction, final AbstractCardProcessingModule.CardType cardType, final MagstripeInformation magstripeInformation) {

        }

        // Returns false, while the identified callback below carries the flow on to online
        // execution.
        @Override
        public boolean continueAfterIdentification(final PaymentAccessory paymentAccessory, final DefaultTransaction transaction) {
            return false;
        }

        // Main path once the card is identified: apply ARQC data, check whether the scheme may be
        // processed, then either go online or fall back.
        @Override
        public void identified(final PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
            Log.t("PaymentEmvRefundWorkflow", "got identified callback, now evaluating card");
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(workflow.transaction.getPaymentDetails());

            PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataArqc(), workflow.transaction);

            Log.d("PaymentEmvRefundWorkflow", "evaluateCard");

            // The processing options come from the workflow configuration and decide which scheme
            // and source pairs are accepted.
            ProcessingOptionsContainer container = getConfiguration().getProcessingOptionsContainer();
            DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) workflow.transaction.getPaymentDetails();
            // Checks both the scheme and the source of the card data; if the pair is rejected, no
            // online request is made and the workflow returns a CARD_NOT_SUPPORTED fallback.
            if (container.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource())) {
                // Resets the verification to NONE, as was done at the start of the workflow,
                // before any online step.
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

                // The online transaction runs only from this success callback, so it never starts
                // before the currency-conversion step has finished.
                startDccWorkflow(new SuccessCallback() {
                    @Override
                    public void success() {
                        workflow.updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);

                        // The fragment is stored in workflowFragment before it is executed, so the
                        // workflow keeps a reference to it while it runs; its callbacks map each
                        // server outcome to an end state.
                        workflow.workflowFragment = new ExecuteTransactionFragment(workflow.transaction, workflow, new TransactionCallbacks() {
                            @Override
                            public void approved() {

                                // An approval moves the workflow to POST_PAYMENT and the
                                // transaction to AWAITING_CARD_REMOVAL before the remove-card
                                // prompt is shown.
                                workflow.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
                                final AbstractPaymentAccessory accessory = workflow.transaction.getAccessory();

                                workflow.transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

                                // Defined first and used at the end of approved: once the
                                // remove-card prompt is shown, card removal is watched; a failure
                                // to show that prompt ends the transaction with a terminal error.
                                final GenericOperationSuccessFailureListener removeCardCompletedCallback = new GenericOperationSuccessFailureListener() {
                                    @Override
                                    public void onOperationFailure(final Object caller, final MposError mposError) {
                                        workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
                                    }

                                    @Override
                                    public void onOperationSuccess(final Object caller, final Object parameter) {
                                        workflow.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
                                        final AbstractPaymentAccessory accessory = workflow.transaction.getAccessory();
                                        // Removal outcomes: a cancel aborts with a
                                        // merchant-aborted code, a failure ends with a terminal
                                        // error, and success goes on to the completion prompt.
                                        accessory.getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
                                            @Override
                                            public void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                                                workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                                            }

                                            @Override
                                            public void failure(PaymentAccessory paymentAccessory, MposError mposError) {
                                                workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
                                            }

                                            @Override
                                            public void success(PaymentAccessory paymentAccessory) {
                                                workflow.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
                                                // The transaction reaches AWAITING_COMPLETION only
                                                // after the card is reported removed.
                                                workflow.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

                                                final AbstractPaymentAccessory accessory = workflow.transaction.getAccessory();
                                                // Both branches call returnSuccess, so a failure to
                                                // show the final prompt never turns an approved
                                                // transaction into an error.
                                                final GenericOperationSuccessFailureListener displayCompletedCallback = new GenericOperationSuccessFailureListener() {
                                                    @Override
                                                    public void onOperationFailure(final Object caller, final MposError mposError) {
                                                        workflow.returnSuccess();
                                                    }

                                                    @Override
                                                    public void onOperationSuccess(final Object caller, final Object parameter) {
                                                        workflow.returnSuccess();
                                                    }
                                                };

                                                // Shows the completed prompt with the transaction's
                                                // status code; the refund flag comes from the
                                                // transaction type.
                                                PaymentWorkflowHelper.displayStatusCode(accessory,
                                                        displayCompletedCallback,
                                                        LocalizationPrompt.COMPLETED_WITH_STATUS,
                                                        workflow.transaction.getStatusDetails().getCode(),
                                                        workflow.transaction.getType().isRefund());

                                            }
                                        });
                                    }
                                };

                                // Shows the remove-card prompt with the status code; the listener
                                // defined above runs once the display reports its result.
                                PaymentWorkflowHelper.displayStatusCode(accessory,
                                        removeCardCompletedCallback,
                                        LocalizationPrompt.REMOVE_CARD_WITH_STATUS,
                                        workflow.transaction.getStatusDetails().getCode(),
                                        workflow.transaction.getType().isRefund());
                            }

                            @Override
                            public void pending() {
                                // A pending answer is treated as an invalid server response and
                                // ends the transaction with an error.
                                workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server response indicated an invalid state"));
                            }

                            @Override
                            public void decline() {
                                // A server decline voids the transaction with the declined status
                                // code.
                                workflow.voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                            }

                            @Override
                            public void replaced(final DefaultTransaction originalTransaction, final DefaultTransaction replacementTransaction) {
                            }

                            @Override
                            public void unableToGoOnline(final MposError mposError) {
                                // Both unableToGoOnline and failure derive the status code from
                                // the server error via getStatusDetailsCodeForServerError.
                                workflow.errorTransaction(workflow.getStatusDetailsCodeForServerError(mposError, workflow.transaction), mposError);
                            }

                            @Override
                            public void failure(MposError mposError) {
                                workflow.errorTransaction(workflow.getStatusDetailsCodeForServerError(mposError, workflow.transaction), mposError);
                            }
                        });
                        // Started only after workflowFragment has been assigned above.
                        workflow.workflowFragment.execute();
                    }
                });

            } else {
                // Rejected scheme and source pair: the workflow hands back a CARD_NOT_SUPPORTED
                // fallback without going online.
                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            }

        }

            @Override
            public void emvError(final PaymentAccessory paymentAccessory, final DefaultTransaction transaction, final AbstractCardProcessingModule.EmvErrorType emvErrorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // EMV errors are handed to the superclass's handleEmvError with the module's error
                // type and fallback status.
                workflow.handleEmvError(emvErrorType, fallbackStatus);
            }



            @Override
        public void cancel(final PaymentAccessory paymentAccessory, final DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
            // Applies the AAC data from the transaction passed to this callback before the abort
            // is recorded.
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
            PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataAac(), transaction);
            // CARD_REMOVED and USER_CANCELED abort with shopper codes, UNKNOWN logs a warning and
            // aborts without a code, and any other reason leaves the transaction unchanged in this
            // callback.
            switch (cancelReason) {
                case CARD_REMOVED:
                    workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                    return;
                case USER_CANCELED:
                    workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                    return;
                case UNKNOWN:
                    Log.w("PaymentEmvRefundWorkflow", "cancelReason == UNKNOWN");
                    workflow.abortTransaction();
                    break;
                default:
                    break;
            }
        }

            @Override
            public void failure(final PaymentAccessory paymentAccessory, final DefaultTransaction transaction, final MposError mposError) {
                // A module failure first copies the AAC data onto the transaction, then ends it
                // with a terminal error carrying the module's error.
                PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                PaymentWorkflowHelper.applyIccTags(paymentDetailsIccWrapper.getDataAac(), transaction);
                workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        }, transactionCounter);
            }
        }, transaction.getType() == TransactionType.REFUND ? LocalizationPrompt.PROCESSING_REFUND : LocalizationPrompt.PROCESSING_TRANSACTION);
	}
}
