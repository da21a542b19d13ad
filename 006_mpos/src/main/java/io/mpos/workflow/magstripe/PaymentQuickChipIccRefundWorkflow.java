/*
 * Runs a chip-card refund by taking the card through the reader's EMV flow as a CHARGE, then
 * switching the transaction back to REFUND and sending it to the server. internalStart shows a
 * processing prompt and then startChipTransaction starts the card module with one listener whose
 * callbacks choose the next step. The approved and declined paths go through
 * requestOnlinePinIfNeeded, which normalizes the verification method, may ask for an online PIN,
 * and then calls goOnline to run an ExecuteTransactionFragment. The transaction, the accessory and
 * the inherited workflowFragment are shared by all steps. The overridden return methods first wait
 * for card removal and a completion display, and only then hand the result to the superclass.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.core.TransactionService;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.payment.workflow.request.TransactionLookup;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.resolvecard.CardDetectionState;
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
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.callbacks.TransactionResultAdapter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This workflow is used to perform EMV/ICC transactions of type REFUND.
 */

public class PaymentQuickChipIccRefundWorkflow extends PaymentWorkflow {

    /**
     * Verification methods kept for debit or UnionPay cards by normalizeCustomerVerification. Any
     * other method on such a card is replaced with PIN_ONLINE. The combined PIN-and-signature
     * methods are not in this set, so they must be remapped through CVM_REMAP first.
     */
    private static final EnumSet<PaymentDetailsCustomerVerificationDetailed> DEBIT_SUPPORTED_VERIFICATIONS =
            EnumSet.of(PaymentDetailsCustomerVerificationDetailed.NONE,
                    PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT,
                    PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED,
                    PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
    /**
     * Applied first in normalizeCustomerVerification. For example, a debit card reporting
     * PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE becomes PIN_OFFLINE_ENCIPHERED. That value is in
     * DEBIT_SUPPORTED_VERIFICATIONS, so the later debit check leaves it unchanged.
     */
    private static final Map<PaymentDetailsCustomerVerificationDetailed, PaymentDetailsCustomerVerificationDetailed> CVM_REMAP =
            createCvmRemapMap();

    /**
     * Built once when the class is loaded. It holds two entries, each mapping a PIN-plus-signature
     * method to the same PIN method without the signature.
     */
    private static Map<PaymentDetailsCustomerVerificationDetailed, PaymentDetailsCustomerVerificationDetailed> createCvmRemapMap() {
        Map<PaymentDetailsCustomerVerificationDetailed, PaymentDetailsCustomerVerificationDetailed> result = new HashMap<PaymentDetailsCustomerVerificationDetailed, PaymentDetailsCustomerVerificationDetailed>();
        result.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE,
                PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT);
        result.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE,
                PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED);
        return result;
    }

    /**
     * Captured from the transaction in the constructor and used for prompts, application selection
     * and card processing. detectCardRemoval reads the accessory from the transaction again
     * instead of from this field.
     */
    private AbstractPaymentAccessory accessory;
    /**
     * Built from the transaction service and handed to the ExecuteTransactionFragment created in
     * goOnline.
     */
    private TransactionLookup onlineProcessor;

    public PaymentQuickChipIccRefundWorkflow(TransactionService transactionService, Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory) {
        super(transactionService, configuration, locale, transaction, fragmentFactory);
        this.accessory = transaction.getAccessory();
        onlineProcessor = new TransactionLookup(transactionService);
    }

    @Override
    protected void internalStart() {
        // The flow is entered here. It cancels the display's idle-screen timeout before any prompt
        // is shown, then starts card processing.
        Log.t("PaymentQuickChipIccRefundWorkflow", "starting workflow: " + this);

        accessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        startCardProcessing();
    }

    private void startCardProcessing() {
        // The state becomes AWAITING_EXECUTION before the prompt is shown. The card module is
        // started only after the PROCESSING_TRANSACTION prompt succeeds. If the prompt fails, the
        // transaction ends with ERROR_TERMINAL_ERROR and the card is never read.
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        PaymentWorkflowHelper.showPromptWithType(accessory,
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt promptType) {
                        startChipTransaction();
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError mposError) {
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
                    }

                },
                LocalizationPrompt.PROCESSING_TRANSACTION,
                transaction.getType());
    }

    private void startChipTransaction() {
        // The last transaction counter comes from the whitelist accessory when one exists and
        // stays null otherwise. It is passed unchanged to startTransaction.
        WhitelistAccessory whiteList = accessory.getWhitelistAccessory();
        Integer lastTransactionCounter = null;
        if (whiteList != null) {
            lastTransactionCounter = whiteList.getTransactionCounter();
        }

        // The card is run as a CHARGE. The approved, declined, cancel, emvError, identified and
        // failure callbacks call markAsRefund before acting, so later steps and receipts see a
        // REFUND. onlineAuthorization leaves the type as it is.
        transaction.setType(TransactionType.CHARGE);

        // The on-device measurement opened here is closed by the callbacks that call reportEnd or
        // reportEndWithError. appSelection, pinUpdate, dccSelection and
        // continueAfterIdentification do not close it.
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());

        CardProcessingStartTransactionListener emvListener =
                new CardProcessingStartTransactionListener() {
                    @Override
                    public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.d("PaymentQuickChipIccRefundWorkflow", "Got approved transaction, normally coming in for credit approvals");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                        // The receipt is filled from the TC cryptogram. When the card gave a TC
                        // but no ARQC, the TC is copied into the ARQC slot so that later readers
                        // of the ARQC find a cryptogram.
                        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(
                                (DefaultPaymentDetails) transaction.getPaymentDetails());
                        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataTc(), transaction);

                        if (iccWrapper.getDataTc() != null && iccWrapper.getDataArqc() == null) {
                            iccWrapper.setDataArqc(iccWrapper.getDataTc());
                        }

                        // An offline approval does not end the refund here. After the type is
                        // switched back, the flow still goes through the PIN check and the online
                        // request.
                        markAsRefund();
                        requestOnlinePinIfNeeded();
                    }

                    @Override
                    public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.d("PaymentQuickChipIccRefundWorkflow", "Terminal declined");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "declined");
                        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(
                                (DefaultPaymentDetails) transaction.getPaymentDetails());
                        // The receipt is filled from the AAC. As with an approval, a decline from
                        // the card still continues to the PIN check and the online refund instead
                        // of ending the transaction.
                        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataAac(), transaction);
                        markAsRefund();
                        requestOnlinePinIfNeeded();
                    }

                    @Override
                    public void onlineAuthorization(PaymentAccessory accessory, DefaultTransaction transaction) {
                        Log.d("PaymentQuickChipIccRefundWorkflow", "Terminal requires online authorization");
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "online auth");
                        // This path reads and updates the workflow's own transaction through
                        // PaymentQuickChipIccRefundWorkflow.this. The bypassed verification
                        // methods are copied into it from the transaction passed to this callback.
                        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(
                                (DefaultPaymentDetails) PaymentQuickChipIccRefundWorkflow.this.transaction.getPaymentDetails());
                        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataArqc(),
                                PaymentQuickChipIccRefundWorkflow.this.transaction);

                        // The detailed verification method is recomputed by the helper from the
                        // transaction and stored back on its payment details before the card flow
                        // continues.
                        PaymentDetailsCustomerVerificationDetailed signature =
                                PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(PaymentQuickChipIccRefundWorkflow.this.transaction);
                        ((DefaultPaymentDetails) PaymentQuickChipIccRefundWorkflow.this.transaction.getPaymentDetails())
                                .setCustomerVerificationDetailed(signature);

                        ((DefaultPaymentDetails) PaymentQuickChipIccRefundWorkflow.this.transaction.getPaymentDetails()).addBypassedVerificationMethods(
                                ((DefaultPaymentDetails) transaction.getPaymentDetails()).getBypassedVerificationMethods());

                        Log.d("PaymentQuickChipIccRefundWorkflow", "Starting QuickChip workflow by reporting unable to go online");

                        // The argument false is passed to the inherited step, matching the log
                        // above about reporting that the terminal is unable to go online. No
                        // markAsRefund is called here, so the type is still CHARGE at this point.
                        step3_2_executeOnAccessory(false);
                    }

                    @Override
                    public void appSelection(PaymentAccessory accessory,
                                             DefaultTransaction transaction, List<ApplicationInformation> aids) {
                        // The candidate applications go to selectApplication, which asks the user
                        // on the reader to choose one and then resumes the card module with that
                        // choice.
                        selectApplication(aids);
                    }

                    @Override
                    public void manualApplicationSelection(PaymentAccessory accessory,
                                                           DefaultTransaction transaction) {
                    }

                    @Override
                    public void cancel(PaymentAccessory accessory,
                                       DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                        // The receipt is filled from the AAC and the type is switched back to
                        // REFUND before the inherited cancel handling runs with the given reason.
                        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)
                                transaction.getPaymentDetails());
                        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataAac(), transaction);
                        markAsRefund();
                        handleCancelReason(reason);
                    }

                    @Override
                    public void emvError(PaymentAccessory accessory,
                                         DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvErrorType,
                                         AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                        // No receipt details are filled on this path. The measurement is closed
                        // with error information built from the error type and the fallback
                        // status, and both are then passed to the inherited handler.
                        ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(),
                                ProcessingOnDeviceMeasurement.informationFromEmvError(transaction, emvErrorType,
                                        fallbackStatus));
                        markAsRefund();
                        handleEmvError(emvErrorType, fallbackStatus);
                    }

                    @Override
                    public void pinUpdate(PaymentAccessory accessory,
                                          DefaultTransaction transaction, PinInformation pinInformation,
                                          String[] aidPinTries) {
                        PaymentWorkflowHelper.postPinInformationUpdate(accessory, pinInformation);
                    }

                    @Override
                    public boolean continueAfterIdentification(PaymentAccessory accessory,
                                                               DefaultTransaction transaction) {
                        // Returning false stops the card flow when the processing options do not
                        // allow this scheme for its source. For allowed non-debit schemes, the
                        // transaction is also flagged to overwrite its type to refund, while debit
                        // schemes continue unflagged.
                        ProcessingOptionsContainer processing = getConfiguration().getProcessingOptionsContainer();
                        PaymentDetailsScheme scheme = transaction.getPaymentDetails().getScheme();
                        if (!processing.isSchemeAllowed(scheme, transaction.getPaymentDetails().getSource())) {
                            return false;
                        }
                        if (!scheme.isDebit()) {
                            transaction.setOverwriteTypeToRefund(true);
                        }
                        return true;
                    }

                    @Override
                    public void identified(PaymentAccessory accessory,
                                           DefaultTransaction transaction) {
                        // In this workflow an identified callback always ends in a
                        // CARD_NOT_SUPPORTED fallback, after the type is restored to REFUND.
                        markAsRefund();
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "card not supported");
                        returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
                    }

                    @Override
                    public void failure(PaymentAccessory accessory,
                                        DefaultTransaction transaction, MposError error) {
                        ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)
                                transaction.getPaymentDetails());
                        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataAac(), transaction);

                        // Every failure maps to ERROR_TERMINAL_ERROR except a low accessory
                        // battery, which maps to ERROR_TERMINAL_BATTERY_LOW. The receipt is filled
                        // from the AAC before the transaction is ended with that code.
                        TransactionStatusDetailsCodes errorCode = TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;
                        if (error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
                            errorCode = TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW;
                        }
                        markAsRefund();
                        errorTransaction(errorCode, error);
                    }

                    @Override
                    public boolean dccSelection(PaymentAccessory accessory, DefaultTransaction transaction) {
                        // The inherited DCC handler is started and true is always returned.
                        handleIccWorkflowDccRequestAndContinue();
                        return true;
                    }

                    @Override
                    public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction,
                                                AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation,
                                                boolean supportsSignature) {
                        // This callback only closes the measurement under the label "alternative
                        // card" and takes no other step.
                        ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "alternative card");
                    }

                };
        // The card module reports every result only through emvListener, so all further control
        // flow of this workflow starts in one of its callbacks.
        accessory.getCardProcessingModule().startTransaction(transaction,
                false, getAidEvaluator(), emvListener, lastTransactionCounter);
    }

    /**
     * Three rules run in this order. First, combined PIN-and-signature methods are remapped. Then
     * a scheme that is neither debit nor UnionPay gets NONE. Finally, a debit or UnionPay card
     * whose method is outside DEBIT_SUPPORTED_VERIFICATIONS gets PIN_ONLINE. For example, a credit
     * card reporting PIN_ONLINE ends with NONE, so no PIN is asked for.
     */
    private void normalizeCustomerVerification() {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        if (CVM_REMAP.containsKey(paymentDetails.getCustomerVerificationDetailed())) {
            PaymentDetailsCustomerVerificationDetailed newCvm = CVM_REMAP.get(paymentDetails.getCustomerVerificationDetailed());
            Log.w("PaymentQuickChipIccRefundWorkflow", "Received CVM that combines PIN and signature. Remapping from "
                    + paymentDetails.getCustomerVerificationDetailed() + ", falling back to " + newCvm);
            paymentDetails.setCustomerVerificationDetailed(newCvm);
        }
        if (! isSchemeDebitOrUnionPay()) {
            Log.w("PaymentQuickChipIccRefundWorkflow", "Overwriting CVM from "
                    + paymentDetails.getCustomerVerificationDetailed() + ", to UNKNOWN");

            paymentDetails.setCustomerVerificationDetailed(
                    PaymentDetailsCustomerVerificationDetailed.NONE);
        }
        // special handling for debit cards
        if (isSchemeDebitOrUnionPay() && !DEBIT_SUPPORTED_VERIFICATIONS.contains(
                paymentDetails.getCustomerVerificationDetailed())) {
            Log.w("PaymentQuickChipIccRefundWorkflow", "Received unsupported debit CVM of "
                    + paymentDetails.getCustomerVerificationDetailed() +
                    ", falling back to ONLINE_PIN");
            paymentDetails.setCustomerVerificationDetailed(
                    PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
        }
    }

    /**
     * This undoes the CHARGE type set in startChipTransaction. It is called again on each path
     * that needs it.
     */
    private void markAsRefund() {
        transaction.setType(TransactionType.REFUND);
    }

    protected void requestOnlinePinIfNeeded() {

        // Normalization must come first, because isPinOnline reads the verification method that
        // normalization may rewrite.
        normalizeCustomerVerification();

        // There are three outcomes. With no online PIN the flow goes straight online. If a PIN is
        // needed but the accessory is not ready for online PIN, a CARD_NOT_SUPPORTED fallback ends
        // the flow. Otherwise a PIN is collected, unless the card flow already captured one.
        if (!PaymentWorkflowHelper.isPinOnline(transaction)) {
            Log.t("PaymentQuickChipIccRefundWorkflow", "no online PIN required, continuing with execute");
            goOnline();
        } else if (!PaymentWorkflowHelper.isPinReady(accessory)) {
            Log.t("PaymentQuickChipIccRefundWorkflow", "accessory does not support online pin");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
        } else {
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(
                    transaction.getPaymentDetails());
            // PIN data already stored in the ICC information counts as the online PIN, so the
            // customer is not asked a second time.
            if (iccWrapper.getIccInformation().getPinData() != null) {
                Log.t("PaymentQuickChipIccRefundWorkflow", "PIN already requested as part of normal workflow, not asking for it again");
                goOnline();
                return;
            }

            Log.t("PaymentQuickChipIccRefundWorkflow", "online pin required, requesting now");

            // The fragment is created with bypass set to false and kept in workflowFragment before
            // it starts. A success goes online, a cancel aborts the transaction, and a bypass or
            // failure ends it with ERROR_TERMINAL_ERROR.
            workflowFragment = getFragmentFactory().createOnlinePinFragmentWithBypass(transaction,
                    this,
                    false,
                    new TransactionResultAdapter() {
                        @Override
                        public void success() {
                            goOnline();
                        }

                        @Override
                        public void cancel() {
                            abortTransaction();
                        }

                        @Override
                        public void bypass() {
                            Log.d("PaymentQuickChipIccRefundWorkflow","PIN bypass triggered, but now allowed");
                            errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "PIN bypass was triggered but not enabled"));
                        }

                        @Override
                        public void failure(MposError mposError) {
                            errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
                        }
                    });
            workflowFragment.start();
        }
    }

    /**
     * The workflow state is set to IN_PAYMENT and the server request is run through
     * onlineProcessor. Only approved and decline lead to a normal outcome. Pending and replaced
     * answers become SERVER_INVALID_RESPONSE errors, unableToGoOnline becomes
     * ERROR_SERVER_UNAVAILABLE, and failure passes the error through unchanged.
     */
    private void goOnline() {
        Log.d("PaymentQuickChipIccRefundWorkflow", "Going online");
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        workflowFragment = new ExecuteTransactionFragment(transaction,
                this, onlineProcessor, new TransactionResultAdapter() {
            @Override
            public void approved() {
                approveTransaction();
            }

            @Override
            public void pending() {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE,
                        new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "The server returned with status PENDING"));
            }

            @Override
            public void decline() {
                declineTransaction();
            }

            @Override
            public void unableToGoOnline(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, error);
            }

            @Override
            public void replaced(DefaultTransaction tx, DefaultTransaction replacedTransaction) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE,
                        new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "The server returned with a replaced transaction"));
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(error);
            }
        });
        workflowFragment.start();
    }

    /**
     * The receipt is filled from the AAC. This class's returnFailure override is then used with
     * TRANSACTION_DECLINED, so card removal and the completion display happen before the
     * superclass is told.
     */
    private void declineTransaction() {
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(
                (DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataAac(), transaction);
        returnFailure(new DefaultMposError(ErrorType.TRANSACTION_DECLINED));
    }

    /**
     * The workflow moves to POST_PAYMENT and the transaction to AWAITING_COMPLETION before
     * returnSuccess. Through this class's override, that waits for card removal and the completion
     * display.
     */
    private void approveTransaction() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        returnSuccess();
    }

    private void selectApplication(final List<ApplicationInformation> aids) {
        // The application-selection prompt lines are localized and centered from the transaction.
        // The state becomes AWAITING_APPLICATION_SELECTION before the reader shows the list. A
        // failed selection ends the transaction through errorTransaction with no code.
        LocalizationPromptParameters prompt =
                LocalizationPromptParameters.createFromTransaction(transaction, LocalizationPrompt.APPLICATION_SELECTION).build();
        String[] applications = LocalizationServer.getInstance().getCenteredLocalizationArray(prompt);

        transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);

        accessory.getInteractionModule().requestApplicationSelection(aids, applications, new InteractionApplicationSelectionListener() {

            @Override
            public void success(Accessory accessory, List<ApplicationInformation> list, ApplicationInformation applicationInformation) {
                continueWithApplication(applicationInformation);
            }

            @Override
            public void failure(Accessory accessory, List<ApplicationInformation> list, MposError mposError) {
                errorTransaction();
            }

        });
    }

    private void continueWithApplication(final ApplicationInformation application) {
        // The PROCESSING_TRANSACTION prompt is shown again before the chosen application is handed
        // to the card module. A display failure ends the transaction instead of continuing.
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt promptType) {
                continueTransactionWithApplication(application);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                errorTransaction();
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void continueTransactionWithApplication(ApplicationInformation application) {
        // On success nothing happens here. Only a failure to continue with the chosen application
        // ends the transaction.
        accessory.getCardProcessingModule().continueTransactionWithAppSelection(transaction, application, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {

            @Override public void onOperationSuccess(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {

            }

            @Override
            public void onOperationFailure(PaymentAccessory accessory, MposError mposError) {
                errorTransaction();
            }
        });
    }

    private void awaitCardRemoval(boolean displayStatusDisplay, final GenericOperationSuccessListener<Accessory, Void> listener) {
        // With no accessory, or no card in the reader, the listener is called at once and no
        // prompt is shown. Every caller in this class passes true, which selects the
        // REMOVE_CARD_WITH_STATUS prompt.
        if (accessory == null || !accessory.isCardPresent()) {
            listener.onOperationSuccess(accessory, null);
        } else {
            LocalizationPrompt prompt = displayStatusDisplay ? LocalizationPrompt.REMOVE_CARD_WITH_STATUS
                    : LocalizationPrompt.REMOVE_CARD;

            // The state is set to AWAITING_CARD_REMOVAL before the prompt. The prompt receives the
            // transaction's status code, type and workflow, and card detection starts only after
            // the prompt has been shown.
            transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);
            PaymentWorkflowHelper.showStatusCodePrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory accessory, LocalizationPrompt promptType) {
                    detectCardRemoval(listener);
                }

                @Override
                public void onOperationFailure(Accessory accessory, MposError mposError) {
                    // The superclass returnFailure is called directly. Calling this class's
                    // override would run awaitCardRemoval again. This also means a removal problem
                    // reports failure even when the refund itself succeeded.
                    PaymentQuickChipIccRefundWorkflow.super.returnFailure(mposError);
                }
            }, prompt, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow());
        }
    }

    private void detectCardRemoval(final GenericOperationSuccessListener<Accessory, Void> listener) {
        // The accessory is read from the transaction here instead of from the field. A cancel of
        // removal detection takes no step, so the listener is then never called. A failure goes
        // straight to the superclass returnFailure.
        transaction.getAccessory().getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
            @Override
            public void success(PaymentAccessory accessory) {
                listener.onOperationSuccess(accessory, null);
            }

            @Override
            public void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason cancelReason) {
            }

            @Override
            public void failure(PaymentAccessory accessory, MposError mposError) {
                PaymentQuickChipIccRefundWorkflow.super.returnFailure(mposError);
            }
        }, true);
    }


    @Override
    protected void returnSuccess() {
        // The order is fixed: wait for card removal, show the completed status, then report
        // success to the superclass. If the removal prompt or the removal detection fails, the
        // result becomes a failure instead.
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory paymentAccessory, Void aVoid) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory paymentAccessory, Void aVoid) {
                        PaymentQuickChipIccRefundWorkflow.super.returnSuccess();
                    }
                });
            }
        });
    }

    @Override
    protected void returnFailure(final MposError error) {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory paymentAccessory, Void aVoid) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(final Accessory paymentAccessory, Void aVoid) {
                        PaymentQuickChipIccRefundWorkflow.super.returnFailure(error);
                    }
                });
            }
        });
    }

    @Override
    protected void returnAbortSuccess() {
        // An abort follows the same sequence: card removal, then the completed-status display, and
        // then the superclass abort result.
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory paymentAccessory, Void aVoid) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory paymentAccessory, Void aVoid) {
                        PaymentQuickChipIccRefundWorkflow.super.returnAbortSuccess();
                    }
                });
            }
        });
    }
}
