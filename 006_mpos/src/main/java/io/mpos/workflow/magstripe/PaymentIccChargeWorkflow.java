/*
 * Runs a chip (ICC) charge on a payment accessory. It shows a processing prompt, starts the card
 * processing module with a listener, and turns each callback (approval, decline, online
 * authorization request, application selection, cancel, EMV error, failure, DCC) into an inherited
 * workflow step such as step3_1_execute, step4_signature, voidTransaction or errorTransaction.
 * Before each of those steps, receipt details are filled from the ICC data that matches the
 * outcome: ARQC when going online, TC for an online approval, and AAC otherwise. returnSuccess,
 * returnFailure and returnAbortSuccess are overridden so that each first asks for card removal,
 * then shows a completed-with-status screen, and only then calls the superclass version. All steps
 * share the inherited transaction field and propagate its state at each waiting point.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.core.TransactionService;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.platform.AbstractImageHelper;
import io.mpos.shared.accessories.ProcessingOnDeviceMeasurement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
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
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;
import java.util.Locale;

/**
 * Chains asynchronous accessory operations through anonymous listeners. Each step starts the next
 * one only from a success callback, so the order of prompts and card operations is fixed by the
 * nesting rather than by sequential calls.
 */
public class PaymentIccChargeWorkflow extends PaymentWorkflow {

    /**
     * Passes every dependency straight to PaymentWorkflow, which owns the transaction and
     * configuration used by all methods here.
     */
    public PaymentIccChargeWorkflow(TransactionService service, Configuration configuration, Locale preferredLanguage, DefaultTransaction transaction, WorkflowFragmentFactory workflowFragmentFactory, AbstractImageHelper imageHelper) {
        super(service, configuration, preferredLanguage, transaction, workflowFragmentFactory, imageHelper);
    }

    /**
     * Resets customer verification to NONE before any card interaction, so a value is only set
     * again by the onlineAuthorization callback. A run that ends without going online therefore
     * reports no verification.
     */
    @Override
    protected void internalStart() {
        Log.t("PaymentIccChargeWorkflow", "starting workflow: " + this);
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        startAccessoryProcessing();
    }

    /**
     * The transaction is marked AWAITING_EXECUTION before the prompt is shown. Card processing
     * starts only once the PROCESSING_TRANSACTION prompt succeeds, and a prompt failure ends the
     * workflow with ERROR_TERMINAL_ERROR without touching the card.
     */
    private void startAccessoryProcessing() {
        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        PaymentWorkflowHelper.showPromptWithType(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory operationContext, LocalizationPrompt localizationPrompt) {
                startCardProcessing();
            }

            @Override
            public void onOperationFailure(Accessory operationContext, MposError mposError) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
    }

    /**
     * Stays null when the accessory has no whitelist accessory, and is then passed as null to
     * startTransaction.
     */
    private void startCardProcessing() {
        final PaymentAccessory accessory = transaction.getAccessory();
        Integer transactionNumber = null;
        WhitelistAccessory whitelistAccessory = accessory.getWhitelistAccessory();
        if (whitelistAccessory != null) {
            transactionNumber = whitelistAccessory.getTransactionCounter();
        }

        // Opens the on-device processing measurement. The approved, declined, onlineAuthorization,
        // cancel, emvError, failure, identified and alternativeCard callbacks close it with their
        // own label or error information.
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());
        accessory.getCardProcessingModule().startTransaction(transaction,
                pinBypassAllowed(),
                getAidEvaluator(),
                new CardProcessingStartTransactionListener() {

                    @Override
                    public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!approved");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                        completeApprovedTransaction();
                    }

                    @Override
                    public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!declined");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "declined");
                        // The decline code depends on how far the card got. If online
                        // authorization already happened, the card declined at the second generate
                        // AC; otherwise it declined at the first, before going online.
                        declineTransaction(
                                transaction.isOnlineAuthorized()
                                ? TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED_2ND_GEN_AC
                                : TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED_1ST_GEN_AC
                        );
                    }

                    // The callback's transaction parameter and the workflow's own transaction
                    // field are both used here. Verification is computed on the field, and the
                    // bypassed verification methods are copied from the parameter into the field.
                    @Override
                    public void onlineAuthorization(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!onlineAuthorization");
                        Log.d("PaymentIccChargeWorkflow", "going online");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "online auth");
                        PaymentDetailsIccWrapper detailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                        // ARQC data is used for the receipt because at this point the card has
                        // asked for online authorization and no final cryptogram exists yet.
                        PaymentWorkflowHelper.fillReceiptDetails(detailsIccWrapper.getDataArqc(), transaction);
                        PaymentDetailsCustomerVerificationDetailed verification = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(PaymentIccChargeWorkflow.this.transaction);
                        ((DefaultPaymentDetails)PaymentIccChargeWorkflow.this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(verification);
                        ((DefaultPaymentDetails)PaymentIccChargeWorkflow.this.transaction.getPaymentDetails())
                                .addBypassedVerificationMethods(((DefaultPaymentDetails)transaction.getPaymentDetails()).getBypassedVerificationMethods());
                        // Hands control to the inherited online execution step. The card result
                        // for the online reply later arrives through approved or declined on this
                        // same listener.
                        step3_1_execute();
                    }

                    @Override
                    public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> applications) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!appSelection");
                        // The module pauses until continueWithApplication is called with the
                        // chosen application.
                        selectApplication(applications);
                    }

                    @Override
                    public void cancel(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!cancel(" + cancelReason + ")");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                        PaymentDetailsIccWrapper detailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)transaction.getPaymentDetails());
                        // A cancelled card session is recorded with AAC data before
                        // handleCancelReason decides the outcome.
                        PaymentWorkflowHelper.fillReceiptDetails(detailsIccWrapper.getDataAac(), transaction);
                        handleCancelReason(cancelReason);
                    }

                    @Override
                    public void emvError(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!emvError");
                        // Unlike the other callbacks, the measurement is closed with error details
                        // derived from the EMV error type and fallback status.
                        ProcessingOnDeviceMeasurement.reportEndWithError(
                                getProfiler(),
                                ProcessingOnDeviceMeasurement.informationFromEmvError(transaction, emvErrorType, fallbackStatus)
                        );
                        handleEmvError(emvErrorType, fallbackStatus);
                    }

                    @Override
                    public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation, String[] localizationArray) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!pinUpdate");
                        PaymentWorkflowHelper.postPinInformationUpdate(accessory, pinInformation);
                    }

                    // The return value is whether the configured processing options support the
                    // card's scheme and source.
                    @Override
                    public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!continueAfterIdentification");
                        return getConfiguration().getProcessingOptionsContainer().isSupported(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());
                    }

                    @Override
                    public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!identified");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "card not supported");
                        // Ends this workflow with a CARD_NOT_SUPPORTED fallback state instead of
                        // an error status.
                        returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
                    }

                    @Override
                    public boolean dccSelection(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!dccSelection");
                        // DCC handling is started from inside the callback, and true is always
                        // returned to the module.
                        handleIccWorkflowDccRequestAndContinue();
                        return true;
                    }

                    @Override
                    public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError mposError) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!failure");
                        ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                        handleFailure(mposError);
                    }

                    @Override
                    public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation, boolean successfulRead) {
                        Log.t("PaymentIccChargeWorkflow", "Workflow!alternativeCard");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "alternative card");
                    }

                    @Override
                    public void manualApplicationSelection(PaymentAccessory accessory, DefaultTransaction transaction) {

                    }
                }, transactionNumber);
    }

    /**
     * Builds the centered APPLICATION_SELECTION screens from the transaction's localization
     * parameters and moves the transaction to AWAITING_APPLICATION_SELECTION. It then lets the
     * interaction module present the list. A selection failure ends the workflow through the
     * no-argument errorTransaction.
     */
    private void selectApplication(List<ApplicationInformation> applicationInformationList) {

        LocalizationPromptParameters parameters = LocalizationPromptParameters.createFromTransaction(transaction, LocalizationPrompt.APPLICATION_SELECTION).build();
        String[] screens = LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);
        transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);
        transaction.getAccessory().getInteractionModule().requestApplicationSelection(applicationInformationList, screens,
                new InteractionApplicationSelectionListener() {
                    @Override
                    public void success(Accessory accessory, List<ApplicationInformation> availableApplicationList, ApplicationInformation selectedApplication) {
                        confirmApplicationSelection(selectedApplication);
                    }

                    @Override
                    public void failure(Accessory accessory, List<ApplicationInformation> availableApplicationList, MposError mposError) {
                        errorTransaction();
                    }
                });
    }

    /**
     * Shows PROCESSING_TRANSACTION again and resumes the card session with the chosen application
     * only after that prompt succeeds. A prompt failure ends the workflow instead.
     */
    private void confirmApplicationSelection(final ApplicationInformation applicationInformation) {
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory operationContext, LocalizationPrompt localizationPrompt) {
                        continueWithApplication(applicationInformation);
                    }

                    @Override
                    public void onOperationFailure(Accessory operationContext, MposError mposError) {
                        errorTransaction();
                    }
                }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }


    /**
     * Success needs no action here because the card session's next result is delivered to the
     * CardProcessingStartTransactionListener registered in startCardProcessing. Only a failure to
     * resume is handled locally.
     */
    private void continueWithApplication(ApplicationInformation applicationInformation) {

        transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(transaction,
                applicationInformation, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {
                    @Override
                    public void onOperationSuccess(PaymentAccessory operationContext, DefaultTransaction transaction) {
                        //nothing to do. callbacks.
                    }

                    @Override
                    public void onOperationFailure(PaymentAccessory operationContext, MposError mposError) {
                        errorTransaction();
                    }
                });
    }

    /**
     * An approval only counts when the transaction was authorized online. In that case TC data
     * fills the receipt and the flow moves to card removal and then signature. An approval without
     * online authorization is recorded with AAC data and ends as ERROR_APPROVED_OFFLINE with an
     * accessory error.
     */
    private void completeApprovedTransaction() {
        Log.d("PaymentIccChargeWorkflow", "Transaction approved online.Executing post payment workflow.");
        PaymentDetailsIccWrapper detailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        if (transaction.isOnlineAuthorized()) {
            PaymentWorkflowHelper.fillReceiptDetails(detailsIccWrapper.getDataTc(), transaction);
            removeCardThenSign();
        } else {
            PaymentWorkflowHelper.fillReceiptDetails(detailsIccWrapper.getDataAac(), transaction);
            errorTransaction(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The reader incorrectly approved the transaction offline"));
        }
    }

    /**
     * A decline caused by failing to reach the server is reported as ERROR_SERVER_UNAVAILABLE
     * rather than voided with the card's decline reason. Only a decline with a working connection
     * is voided.
     */
    private void declineTransaction(TransactionStatusDetailsCodes declineReason) {
        PaymentDetailsIccWrapper detailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(detailsIccWrapper.getDataAac(), transaction);
        if (transaction.isUnableToGoOnline()) {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Online authorization failed"));
        } else {
            voidTransaction(declineReason);
        }
    }

    /**
     * The checks run in order. A transaction already in ERROR status keeps its existing details
     * and only the error is passed on. A low-battery accessory error maps to
     * ERROR_TERMINAL_BATTERY_LOW, and anything else maps to ERROR_TERMINAL_ERROR.
     */
    private void handleFailure(MposError mposError) {
        PaymentDetailsIccWrapper detailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(detailsIccWrapper.getDataAac(), transaction);
        if (transaction.getStatus() == TransactionStatus.ERROR) {
            errorTransaction(mposError);
        } else if (mposError.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW, mposError);
        } else {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
        }
    }

    /**
     * Signature is requested only after the card is out, with alsoRemoveDevice false so the prompt
     * asks for the card alone.
     */
    private void removeCardThenSign() {
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);
        promptCardRemoval(false, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory operationContext, Void result) {
                step4_signature();
            }
        });
    }

    /**
     * Completes at once when there is no accessory or no card present. In that case the listener
     * may receive a null accessory. Otherwise the removal prompt shows the status code, type,
     * workflow and the amount formatted with the transaction currency.
     */
    private void promptCardRemoval(boolean alsoRemoveDevice, final GenericOperationSuccessListener<Accessory, Void> listener) {
        if (transaction.getAccessory() == null || !transaction.getAccessory().isCardPresent()) {
            listener.onOperationSuccess(transaction.getAccessory(), null);
        } else {
            final LocalizationPrompt prompt = getCardRemovalPrompt(alsoRemoveDevice);
            String amountString = new CurrencyWrapper(transaction.getCurrency()).formatAmountAndCurrency(transaction.getAmount());
            PaymentWorkflowHelper.showStatusCodePromptWithArgs(transaction.getAccessory(),
                    new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                        @Override
                        public void onOperationSuccess(Accessory operationContext, LocalizationPrompt localizationPrompt) {
                            detectCardRemoval(listener);
                        }

                        @Override
                        public void onOperationFailure(Accessory operationContext, MposError mposError) {
                            // Calls the superclass returnFailure rather than this class's
                            // override, because the override would start promptCardRemoval again
                            // and loop on a failing prompt.
                            PaymentIccChargeWorkflow.super.returnFailure(mposError);
                        }
                    }, prompt, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow(), amountString);
        }
    }

    private void detectCardRemoval(final GenericOperationSuccessListener<Accessory, Void> listener) {
        // The internal state moves to POST_PAYMENT before removal is detected, even when the card
        // is already gone.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        // Card presence is checked again because the card may have been pulled while the removal
        // prompt was being shown.
        if (transaction.getAccessory() == null || !transaction.getAccessory().isCardPresent()) {
            listener.onOperationSuccess(transaction.getAccessory(), null);
        } else {
            transaction.getAccessory().getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
                @Override
                public void success(PaymentAccessory accessory) {
                    listener.onOperationSuccess(accessory, null);
                }

                @Override
                public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason) {

                }

                @Override
                public void failure(PaymentAccessory accessory, MposError mposError) {
                    // Also uses the superclass returnFailure to avoid re-entering the removal and
                    // status-screen sequence.
                    PaymentIccChargeWorkflow.super.returnFailure(mposError);
                }
            }, true);
        }
    }


    /**
     * Moves the transaction to AWAITING_COMPLETION and shows COMPLETED_WITH_STATUS with the final
     * status code and amount. The listener is called on both display success and display failure,
     * so a display problem never blocks the workflow from finishing.
     */
    @Override
    protected void displayCompletedWithStatus(final GenericOperationSuccessListener<Accessory, Void> listener) {
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        final LocalizationPrompt prompt = LocalizationPrompt.COMPLETED_WITH_STATUS;
        String amountString = new CurrencyWrapper(transaction.getCurrency()).formatAmountAndCurrency(transaction.getAmount());
        PaymentWorkflowHelper.showStatusCodePromptWithArgs(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory operationContext, LocalizationPrompt localizationPrompt) {
                        listener.onOperationSuccess(operationContext, null);
                    }

                    @Override
                    public void onOperationFailure(Accessory operationContext, MposError mposError) {
                        listener.onOperationSuccess(operationContext, null);
                    }
                }, prompt, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow(), amountString);
    }

    /**
     * Order of completion: card removal with alsoRemoveDevice true, then the completed-status
     * screen, then the superclass returnSuccess. Each step starts only from the previous step's
     * callback.
     */
    @Override
    protected void returnSuccess() {
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory operationContext, Void result) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory operationContext, Void result) {
                        PaymentIccChargeWorkflow.super.returnSuccess();
                    }
                });
            }
        });
    }

    /**
     * After prompting the customer to remove the card, display the completed status screen
     * before returning the failure.
     */
    @Override
    protected void returnFailure(final MposError mposError) {
        // mposError is final so that the nested listeners can pass it unchanged to the superclass
        // returnFailure once both screens are done.
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory operationContext, Void result) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory operationContext, Void result) {
                        PaymentIccChargeWorkflow.super.returnFailure(mposError);
                    }
                });
            }
        });
    }

    /**
     * Follows the same removal-then-status sequence as returnSuccess before reporting the abort as
     * successful through the superclass.
     */
    @Override
    protected void returnAbortSuccess() {
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory operationContext, Void result) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory operationContext, Void result) {
                        PaymentIccChargeWorkflow.super.returnAbortSuccess();
                    }
                });
            }
        });
    }
}
