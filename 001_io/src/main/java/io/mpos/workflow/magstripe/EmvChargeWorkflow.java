/*
 * Runs an online EMV charge as a chain of callbacks on the shared transaction. internalStart shows
 * the processing prompt, then startCardTransaction hands the transaction to the card processing
 * module together with one listener that routes its events. These events lead to application
 * selection, PIN display, DCC followed by online execution, and the approve or decline handlers.
 * The ARQC, TC or AAC tag set is copied onto the transaction on each branch. The success, failure
 * and abort reports inherited from PaymentWorkflow are held back by removeCardIfPresent until the
 * card is out or cannot be waited for.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.resolvecard.CardDetectionState;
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
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.workflow.callbacks.SuccessCallback;

import java.util.List;
import java.util.Locale;

/**
 * Workflow for online EMV (chip) charges: the card asks for online authorization, the transaction
 * is executed online, the online result goes back to the card, and the card's final approval leads
 * to signature, identification and finalization. Every outcome is reported after the card is out.
 */
public final class EmvChargeWorkflow extends PaymentWorkflow {

    /**
     * Tag passed to every Log call in this workflow.
     */
    private static final String TAG = "EmvChargeWorkflow";

    public EmvChargeWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }

    /**
     * Resets the detailed customer verification, moves the transaction to AWAITING_EXECUTION and
     * starts the card transaction only from the prompt's success callback.
     */
    @Override
    protected void internalStart() {
        Log.t(TAG, "starting workflow: " + this);
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        // The real verification is set once the card asks for online authorization.
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        // The state change is propagated before the prompt, so it is reported even when the prompt
        // fails.
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        // The card transaction starts only after the processing prompt is shown.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                startCardTransaction();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                // A prompt failure ends the workflow with ERROR_TERMINAL_ERROR and the display
                // error, and the card transaction is never started.
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Starts the card transaction with a listener whose callbacks decide the rest of the flow;
     * every later step of this workflow is reached from one of these callbacks.
     */
    private void startCardTransaction() {
        final PaymentAccessory accessory = transaction.getAccessory();
        // Stays null when the accessory has no whitelist accessory, and it is passed to
        // startTransaction as null in that case.
        Integer transactionCounter = null;
        final WhitelistAccessory whitelistAccessory = accessory.getWhitelistAccessory();
        if (whitelistAccessory != null) {
            transactionCounter = whitelistAccessory.getTransactionCounter();
        }

        accessory.getCardProcessingModule().startTransaction(transaction, new CardProcessingStartTransactionListener() {
            @Override
            public void approved(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
                // The card's approval alone does not approve the charge; onCardApproved also
                // checks the backend status.
                onCardApproved();
            }

            @Override
            public void declined(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
                onCardDeclined();
            }

            @Override
            public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
                Log.d(TAG, "going online");
                // The ARQC tags are applied first, so the verification helper on the next line
                // reads a transaction that already carries them.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataArqc(), transaction);
                PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(transaction);
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);

                // Online execution starts once DCC is settled; its result goes back to the card.
                startDccWorkflow(new SuccessCallback() {
                    @Override
                    public void success() {
                        // step3_1_execute runs only from the DCC success callback, so it never
                        // starts before DCC is settled.
                        step3_1_execute();
                    }
                });
            }

            @Override
            public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
                // Only a scheme allowed for this source is processed further on the card.
                DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
                // A false result refuses the card, which leads to identified and a
                // CARD_NOT_SUPPORTED fallback.
                return getConfiguration().getProcessingOptionsContainer().isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource());
            }

            @Override
            public void identified(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
                // Reached only when continueAfterIdentification refused the card.
                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            }

            @Override
            public void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction, List<ApplicationInformation> applications) {
                selectApplication(applications);
            }

            @Override
            public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction, PinInformation pinInformation, String[] pinLocalizationPrompt) {
                // Only pinInformation is used for the PIN display; the localized prompt lines
                // passed in are not read.
                PaymentWorkflowHelper.displayPinEntry(paymentAccessory, pinInformation);
            }

            @Override
            public boolean dccSelection(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
                // Returns false for every card; the DCC step this workflow runs is
                // startDccWorkflow inside onlineAuthorization.
                return false;
            }

            @Override
            public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
            }

            @Override
            public void emvError(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                handleEmvError(emvErrorType, fallbackStatus);
            }

            @Override
            public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                // The AAC data is kept whatever the cancel reason.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataAac(), transaction);
                // CARD_REMOVED maps to ABORTED_SHOPPER_REMOVED_CARD and USER_CANCELED maps to
                // ABORTED_SHOPPER_ABORTED; any other reason is logged as a warning and aborted
                // without a status detail code.
                switch (cancelReason) {
                    case CARD_REMOVED:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        break;
                    case USER_CANCELED:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        break;
                    default:
                        Log.w(TAG, "cancelReason == " + cancelReason);
                        abortTransaction();
                        break;
                }
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction, MposError mposError) {
                // The AAC tags are copied before the error is raised, so the failed transaction
                // still carries them.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataAac(), transaction);
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        }, transactionCounter);
    }

    /**
     * Shows a centered selection prompt and asks the interaction module to pick an application.
     * The pick goes back to the card module only after the processing prompt is displayed. A
     * failure in selection, in the prompt or in continuing the card transaction ends with the
     * no-argument errorTransaction.
     */
    private void selectApplication(List<ApplicationInformation> applications) {
        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        // The prompt is centered to the display's line width and localized in the accessory's
        // locale.
        String[] prompt = LocalizationServer.getInstance().getCenteredLocalizationArray(accessory.getLocale(), accessory.getDisplayModule().getLineWidth(), LocalizationPrompt.APPLICATION_SELECTION);
        accessory.getInteractionModule().requestApplicationSelection(applications, prompt, new InteractionApplicationSelectionListener() {
            @Override
            public void success(Accessory selectingAccessory, List<ApplicationInformation> list, final ApplicationInformation application) {
                // The chosen application goes back to the card after the processing prompt is shown.
                PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory promptAccessory, LocalizationPrompt localizationPrompt) {
                        // The chosen application is passed in from the selection callback, which
                        // is why it is declared final there.
                        transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(transaction, application, new GenericOperationSuccessFailureListener() {
                            @Override
                            public void onOperationSuccess(Object caller, Object parameter) {
                            }

                            @Override
                            public void onOperationFailure(Object caller, MposError mposError) {
                                errorTransaction();
                            }
                        });
                    }

                    @Override
                    public void onOperationFailure(Accessory promptAccessory, MposError mposError) {
                        errorTransaction();
                    }
                }, LocalizationPrompt.PROCESSING_TRANSACTION);
            }

            @Override
            public void failure(Accessory selectingAccessory, List<ApplicationInformation> list, MposError mposError) {
                errorTransaction();
            }
        });
    }

    /**
     * The card approves after the online result. It counts as approved only when the backend
     * approved (or holds it pending); then the TC data is kept and the post-payment steps run.
     * Otherwise the AAC data is kept and the transaction is declined.
     */
    private void onCardApproved() {
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        if (transaction.getStatus() == TransactionStatus.APPROVED || transaction.getStatus() == TransactionStatus.PENDING) {
            PaymentWorkflowHelper.applyIccTags(wrapper.getDataTc(), transaction);
            step4_signature();
        } else {
            PaymentWorkflowHelper.applyIccTags(wrapper.getDataAac(), transaction);
            // Reached for example when the backend returned DECLINED and the card still approved;
            // the AAC data replaces the TC, and the charge is voided as a card or terminal
            // decline.
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * A decline because the backend could not be reached is an error, not a card decline.
     */
    private void onCardDeclined() {
        // The AAC tags are applied in both branches before deciding between error and decline.
        PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataAac(), transaction);
        // When the transaction could not go online, the result is an ERROR_SERVER_UNAVAILABLE
        // error with a SERVER_UNAVAILABLE MposError instead of a decline.
        if (transaction.isUnableToGoOnline()) {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE,
                    new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Processing gateway was not able to go online for online authorization"));
        } else {
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * Defers the inherited success report until removeCardIfPresent runs it.
     */
    @Override
    protected void returnSuccess() {
        removeCardIfPresent(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches PaymentWorkflow's returnSuccess from inside the
                // anonymous Runnable, not this override, so the report is not deferred a second
                // time.
                EmvChargeWorkflow.super.returnSuccess();
            }
        });
    }

    /**
     * Defers the inherited failure report; the error is captured as a final parameter so the
     * Runnable can pass it on later.
     */
    @Override
    protected void returnFailure(final MposError error) {
        removeCardIfPresent(new Runnable() {
            @Override
            public void run() {
                EmvChargeWorkflow.super.returnFailure(error);
            }
        });
    }

    /**
     * Defers the inherited abort report in the same way as success and failure.
     */
    @Override
    protected void returnAbortSuccess() {
        removeCardIfPresent(new Runnable() {
            @Override
            public void run() {
                EmvChargeWorkflow.super.returnAbortSuccess();
            }
        });
    }

    /**
     * With no card inserted the outcome is reported at once. Otherwise the status is shown with the
     * remove-card prompt and the outcome follows once the card is out; a display or detection
     * failure still reports the outcome.
     */
    private void removeCardIfPresent(final Runnable outcome) {
        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        // A null accessory is treated like an absent card, and the outcome is reported without
        // touching the display.
        if (accessory == null || !accessory.isCardPresent()) {
            outcome.run();
            return;
        }
        // AWAITING_CARD_REMOVAL is propagated before any display call, so it is reported even if
        // the display then fails.
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);
        // The remove-card prompt carries the code of the transaction's current status details, so
        // it reflects whichever outcome is pending.
        PaymentWorkflowHelper.displayStatusCode(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory displayAccessory, LocalizationPrompt prompt) {
                // The success, cancel and failure callbacks each run the outcome, so a cancelled
                // detection also releases the report.
                accessory.getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
                    @Override
                    public void success(PaymentAccessory paymentAccessory) {
                        outcome.run();
                    }

                    @Override
                    public void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                        outcome.run();
                    }

                    @Override
                    public void failure(PaymentAccessory paymentAccessory, MposError mposError) {
                        outcome.run();
                    }
                });
            }

            @Override
            public void onOperationFailure(Accessory displayAccessory, MposError mposError) {
                // When the status prompt cannot be shown, card removal is not awaited and the
                // outcome is reported at once.
                outcome.run();
            }
        }, LocalizationPrompt.REMOVE_CARD_WITH_STATUS, transaction.getStatusDetails().getCode(), false);
    }
}
