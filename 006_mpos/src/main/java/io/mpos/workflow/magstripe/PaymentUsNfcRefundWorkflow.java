/*
 * Runs a contactless refund: it shows a present-card prompt, starts NFC processing on the
 * accessory's card processing module and reacts to that module's callbacks. A card read on another
 * interface, an EMV error or a scheme that is not allowed ends in a fallback or start-over result.
 * Approved or declined card outcomes pass a scheme check and a cardholder-verification adjustment,
 * then run an online fragment, an optional online PIN fragment and an execute fragment, each
 * stored in workflowFragment before it starts. After execution, a status prompt is shown and the
 * transaction status picks success or a declined failure.
 */
package io.mpos.workflow.magstripe;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.core.TransactionService;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.payment.support.ActiveInterfaceFilter;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.ProcessingOnDeviceMeasurement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.BypassedVerificationMethod;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagCardholderVerificationMethodResults;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.transactions.callbacks.TransactionResultAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class PaymentUsNfcRefundWorkflow extends PaymentWorkflow {

    /**
     * CVMs kept unchanged for debit or UnionPay schemes in adjustCardholderVerification; any other
     * CVM reported for such a scheme is forced to PIN_ONLINE.
     */
    private static final EnumSet<PaymentDetailsCustomerVerificationDetailed> supportedDebitCvms =
            EnumSet.of(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE, PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE);

    /**
     * Becomes true once the card module reports approved, declined or online authorization, so a
     * later alternativeCard callback cannot replace that contactless result. internalStart resets
     * it for every run.
     */
    private boolean cardAlreadyProcessed;

    public PaymentUsNfcRefundWorkflow(TransactionService transactionProcessor, Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory) {
        super(transactionProcessor, configuration, locale, transaction, fragmentFactory);
    }

    @Override
    protected void internalStart() {
        Log.i("PaymentUsNfcRefundWorkflow", "starting...");
        this.cardAlreadyProcessed = false;
        this.transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        this.presentCard();
    }

    private void presentCard() {
        // If the accessory declares NO_NFC_START_DISPLAY, the prompt is posted as a text update
        // and NFC starts at once without waiting for the display. Otherwise NFC starts only after
        // the prompt display succeeds, and a display failure ends the transaction with a terminal
        // error.
        transaction.propagateStateChange(TransactionState.AWAITING_CARD);
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        if (accessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.NO_NFC_START_DISPLAY)) {
            PaymentWorkflowHelper.postTextUpdate(accessory, LocalizationPrompt.PRESENT_CARD, null, transaction.getType(), createAmountString());
            startNfcProcessing();
        } else {
            PaymentWorkflowHelper.showPromptWithType(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                    startNfcProcessing();
                }

                @Override
                public void onOperationFailure(Accessory accessory, MposError error) {
                    errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                }
            }, LocalizationPrompt.PRESENT_CARD, transaction.getType(), createAmountString());
        }
    }

    /**
     * Only MAGSTRIPE and ICC are offered to the interface filter, and its result goes to the NFC
     * start with the configured behaviors. Every callback below is mapped onto one handler in this
     * class.
     */
    void startNfcProcessing() {
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces =
                ActiveInterfaceFilter.filterActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC));

        // The callbacks that end card processing (alternative card, approved, declined, online
        // authorization, cancel, EMV error, identified, failure) close this measurement, so a new
        // ending path in the listener needs its own reportEnd.
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());

        transaction.getAccessory().getCardProcessingModule().startNFCTransaction(transaction, processingOptionsContainer.getBehaviors(), activeInterfaces, new CardProcessingStartTransactionListener() {
            @Override
            public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation, boolean isMagstripeFallback) {
                // A swipe or insert reported after a contactless outcome is dropped here; the
                // profiler measurement is not ended for it.
                if (cardAlreadyProcessed) {
                    Log.t("PaymentUsNfcRefundWorkflow", "Skipping alternative card detection. We already have a contactless card");
                    return;
                }
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "alternative card");
                handleAlternativeCard(cardType, magstripeInformation, isMagstripeFallback);
            }

            @Override
            public void manualApplicationSelection(PaymentAccessory accessory, DefaultTransaction transaction) {
                // Marks the existing payment details for manual application selection and asks for
                // ICC-only card detection, so the shopper has to insert the card.
                DefaultPaymentDetails details = (DefaultPaymentDetails) transaction.getPaymentDetails();
                details.setManualApplicationSelection(true);
                returnFallback(CardDetectionState.WAITING_FOR_CARD_ICC_ONLY);
            }

            @Override
            public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> applicationInformations) {
            }

            @Override
            public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
                // The flag is set before handling so any alternativeCard callback arriving during
                // the handler is skipped; the handler sets it again.
                cardAlreadyProcessed = true;
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                handleApprovedCard();
            }

            @Override
            public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
                cardAlreadyProcessed = true;
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "declined");
                handleDeclinedCard();
            }

            @Override
            public void onlineAuthorization(PaymentAccessory accessory, DefaultTransaction transaction) {
                cardAlreadyProcessed = true;
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "online auth");
                handleOnlineAuthorization();
            }

            @Override
            public void cancel(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                // Cancel leaves cardAlreadyProcessed unchanged, so an alternative card reported
                // afterwards would still be handled.
                handleCancelRequest(transaction, reason);
            }

            @Override
            public void emvError(PaymentAccessory accessory, DefaultTransaction transaction, final AbstractCardProcessingModule.EmvErrorType errorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // The measurement ends before the delay, so the 2000 ms wait is not counted.
                // handleEmvError then runs on a bolts background thread instead of the reader
                // callback thread.
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), ProcessingOnDeviceMeasurement.informationFromEmvError(transaction, errorType, fallbackStatus));
                //handle the error after a short delay on a background thread
                Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws InterruptedException {
                        // If the sleep is interrupted, the exception leaves call and
                        // handleEmvError does not run.
                        Thread.sleep(2000);
                        handleEmvError(errorType, fallbackStatus);
                        return null;
                    }
                });
            }

            @Override
            public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation, String[] pinMap) {
                // PIN entry progress from the reader is forwarded through updatePinState, which
                // also moves the transaction into AWAITING_PIN.
                updatePinState(accessory, transaction, pinInformation);
            }

            @Override
            public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction transaction) {
                //identification is never expected to happen.
                return true;
            }

            @Override
            public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
                // The receipt is filled from AAC data before the transaction is failed with an
                // INTERNAL_INCONSISTENCY error, so the receipt still carries card data.
                PaymentDetailsIccWrapper detailsWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                PaymentWorkflowHelper.fillReceiptDetails(detailsWrapper.getDataAac(), transaction);

                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);

                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Identification steps was triggered incorrectly"));
            }

            @Override
            public boolean dccSelection(PaymentAccessory accessory, DefaultTransaction transaction){
                // Returns false for every DCC selection request from the card module.
                return false;
            }

            @Override
            public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError error) {
                // Ends the measurement with a failure label, then handleTransactionError picks the
                // status code.
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                handleTransactionError(transaction, error);
            }
        });
    }

    /**
     * MAGSTRIPE builds new swipe details, ICC marks the current details as a card-error fallback
     * to magstripe, and EMV returns bare ICC details. UNKNOWN only logs, so this callback produces
     * no result.
     */
    private void handleAlternativeCard(AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation, boolean isMagstripeFallback) {
        switch (cardType) {
            case MAGSTRIPE:
                returnMagstripeAlternativeCard(magstripeInformation, isMagstripeFallback);
                break;
            case ICC:
                this.fallbackToMagstripe();
                break;
            case EMV:
                this.returnIccAlternativeCard();
                break;
            case UNKNOWN:
                Log.w("PaymentUsNfcRefundWorkflow", "UNKNOWN cardType presented, no action taken");
                break;
        }
    }

    /**
     * The new details carry only the ICC source and no card data; they replace nothing in the
     * transaction here and are only handed to returnAlternativeCardPresented.
     */
    private void returnIccAlternativeCard() {
        DefaultPaymentDetails details = new DefaultPaymentDetails();
        details.setSource(PaymentDetailsSource.ICC);
        returnAlternativeCardPresented(details);
    }

    /**
     * Unlike returnMagstripeAlternativeCard, this edits the transaction's existing payment details
     * before asking for MAGSTRIPE_FALLBACK_ALLOWED detection.
     */
    private void fallbackToMagstripe() {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
        returnFallback(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED);
    }

    /**
     * With isMagstripeFallback true the source is MAGNETIC_STRIPE_FALLBACK with the fallback flag
     * and CARD_ERROR reason; with false it is plain MAGNETIC_STRIPE and no fallback fields are
     * set. magstripeInformation must be non-null, since its masked account number is read to
     * derive the scheme.
     */
    private void returnMagstripeAlternativeCard(MagstripeInformation magstripeInformation, boolean isMagstripeFallback) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        if (isMagstripeFallback) {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
            paymentDetails.setFallback(true);
            paymentDetails.setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
        } else {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }
        PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        paymentDetailsMagstripeWrapper.setMagstripeInformation(magstripeInformation);
        // The scheme found from the masked account number is stored twice, as a scheme name on the
        // wrapper and as the scheme on the details, so both readers agree.
        PaymentDetailsScheme paymentDetailsScheme = CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true);
        paymentDetailsMagstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(paymentDetailsScheme));
        paymentDetails.setScheme(paymentDetailsScheme);
        returnAlternativeCardPresented(paymentDetails);
    }

    /**
     * The card's TC data fills the receipt and is also copied into the ARQC slot, so later steps
     * that read ARQC data see what the card produced.
     */
    private void handleApprovedCard() {
        this.cardAlreadyProcessed = true;
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(paymentDetailsIccWrapper.getDataTc(), transaction);
        paymentDetailsIccWrapper.setDataArqc(paymentDetailsIccWrapper.getDataTc());
        checkSchemeSupportAndContinue();
    }

    /**
     * Same as the approved path but with AAC data: it fills the receipt and is copied into the
     * ARQC slot before the scheme check.
     */
    private void handleDeclinedCard() {
        this.cardAlreadyProcessed = true;
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(paymentDetailsIccWrapper.getDataAac(), transaction);
        paymentDetailsIccWrapper.setDataArqc(paymentDetailsIccWrapper.getDataAac());
        checkSchemeSupportAndContinue();
    }

    /**
     * The ARQC data fills the receipt and is copied into the AAC slot, so cancel and error paths
     * that fill the receipt from AAC still find data. This path computes the CVM from the
     * transaction and goes to step3_2_executeOnAccessory with false, skipping the scheme check and
     * the CVM adjustment.
     */
    private void handleOnlineAuthorization() {
        this.cardAlreadyProcessed = true;
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(paymentDetailsIccWrapper.getDataArqc(), transaction);
        paymentDetailsIccWrapper.setDataAac(paymentDetailsIccWrapper.getDataArqc());
        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(transaction);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);
        step3_2_executeOnAccessory(false);
    }

    /**
     * The check uses both scheme and source from the payment details. A disallowed scheme returns
     * CARD_NOT_SUPPORTED and stops before any CVM change or online fragment. The CVM is adjusted
     * before the fragment starts so the online request and the later PIN decision both see the
     * adjusted value.
     */
    private void checkSchemeSupportAndContinue() {
        boolean isSchemeAllowed = getConfiguration().getProcessingOptionsContainer().isSchemeAllowed(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());

        if (!isSchemeAllowed) {
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }
        adjustCardholderVerification();
        startTransactionFragment();
    }

    private void startTransactionFragment() {
        // The DCC listener decides the next step: success moves on to requestOnlinePin, and an
        // abort ends the transaction as shopper-aborted.
        this.workflowFragment = getFragmentFactory().createOnlineFragmentWithFlag(transaction, transactionProcessor, true, new DccSelectionListener() {
            @Override
            public void success() {
                requestOnlinePin();
            }

            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }
        });
        this.workflowFragment.start();
    }

    /**
     * Inspects the supplied Tlv objects, replacing a CTQ or CVM results value with a CTQ requiring online pin or CVM results indicating online pin was used.
     *
     * @param objects the Tlv objects to be modified
     * @return the modified Tlv Objects with the appropriate values set
     */
    public TlvObject[] applyOnlinePinOverrides(TlvObject[] objects) {
        // A null array gives null, and an empty array gives an empty array.
        if (objects == null) {
            return null;
        }

        // Output keeps input order with one entry per input object. The checked flag stops the
        // original object from being added next to its replacement; for example, [CTQ object, X]
        // becomes [fixed CTQ object, X].
        List<TlvObject> result = new ArrayList<>();
        for (TlvObject object : objects) {
            boolean checked = false;

            if (Arrays.equals(object.getTagBytes(), ByteHelper.fromHexString("9F6C"))) {
                Log.t("PaymentUsNfcRefundWorkflow", "found CTQ and update with online PIN");
                // The replacement is a fixed serialized TLV under the same tag; whatever value the
                // reader sent is discarded.
                result.add(TlvObject.deserialize(ByteHelper.fromHexString("9F6C028000")));
                checked = true;
            }

            if (Arrays.equals(object.getTagBytes(), TagCardholderVerificationMethodResults.TAG_BYTES)) {
                Log.t("PaymentUsNfcRefundWorkflow", "found CVM Results and updated with online PIN");
                result.add(TlvObject.deserialize(ByteHelper.fromHexString("9F3403020300")));
                checked = true;
            }

            if (!checked) {
                result.add(object);
            }
        }
        // The result is a new array; the input array itself is not changed, though untouched
        // objects are shared with it.
        return result.toArray(new TlvObject[result.size()]);

    }

    /**
     * Modifies the transaction's payment details: the CVM is set to NONE for non-debit schemes, while an unsupported
     * debit CVM is replaced with ONLINE_PIN and the CTQ and CVM results are updated accordingly
     */
    private void adjustCardholderVerification(){
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        // The two checks exclude each other, since both test the same scheme condition: a
        // non-debit scheme always ends with NONE. For a debit or UnionPay scheme, CUSTOMER_DEVICE
        // stays unchanged, while NONE becomes PIN_ONLINE and the TLV data is rewritten.
        if (!isSchemeDebitOrUnionPay()) {
            Log.t("PaymentUsNfcRefundWorkflow", "Overwriting CVM from " + paymentDetails.getCustomerVerificationDetailed() + ", to NONE");
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        }

        if (isSchemeDebitOrUnionPay() && (!supportedDebitCvms.contains(paymentDetails.getCustomerVerificationDetailed()))) {
            Log.t("PaymentUsNfcRefundWorkflow", "Received unsupported debit CVM of " + paymentDetails.getCustomerVerificationDetailed() + ", falling back to ONLINE_PIN");
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);

            //also need to override any CTQ or CVM results which the reader presented
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
            // All three cryptogram data sets are rewritten because the receipt and later steps may
            // read any of them; a missing set stays null through applyOnlinePinOverrides.
            iccWrapper.setDataAac(applyOnlinePinOverrides(iccWrapper.getDataAac()));
            iccWrapper.setDataTc(applyOnlinePinOverrides(iccWrapper.getDataTc()));
            iccWrapper.setDataArqc(applyOnlinePinOverrides(iccWrapper.getDataArqc()));
        }
    }

    /**
     * The checks run in a fixed order: a CVM without PIN executes at once, an accessory that is
     * not PIN-ready gets CARD_NOT_SUPPORTED, and PIN data already captured by the reader executes
     * without prompting again. Only when all three pass is the PIN fragment started.
     */
    protected void requestOnlinePin() {
        if (!this.getCVMDetailed().isPin()) {
            Log.t("PaymentUsNfcRefundWorkflow", "no PIN required, continuing with execute");
            step3_1_execute();
            return;
        }

        if (!PaymentWorkflowHelper.isPinReady(transaction.getAccessory())) {
            Log.t("PaymentUsNfcRefundWorkflow", "accessory does not support online pin");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        if (iccWrapper.getIccInformation().getPinData() != null) {
            Log.t("PaymentUsNfcRefundWorkflow", "PIN already requested as part of normal workflow, not asking for it again");
            step3_1_execute();
            return;
        }

        // The state and a STARTED PIN update are posted before the fragment starts, so the
        // accessory reflects PIN entry from the first moment.
        transaction.setState(TransactionState.AWAITING_PIN);
        DefaultPinInformation information = new DefaultPinInformation(PinInformationStatus.STARTED, 0);
        PaymentWorkflowHelper.postPinInformationUpdate(transaction.getAccessory(), information);
        Log.t("PaymentUsNfcRefundWorkflow", "online pin required, requesting now");

        // The fragment is created with bypass enabled. Success executes, cancel aborts and failure
        // ends with a terminal error. A bypass sets the CVM to NONE and records PIN as bypassed
        // before executing, so the online request carries no PIN claim.
        this.workflowFragment = getFragmentFactory().createOnlinePinFragmentWithBypass(transaction, this, true, new TransactionResultAdapter() {
            @Override
            public void success() {
                step3_1_execute();
            }

            @Override
            public void cancel() {
                abortTransaction();
            }

            @Override
            public void bypass() {
                DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                paymentDetails.addBypassedVerificationMethods(Collections.singletonList(BypassedVerificationMethod.PIN));
                step3_1_execute();
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        });
        this.workflowFragment.start();
    }

    /**
     * Approved and declined both go to finishOnlineProcessing, which reads the transaction status
     * to choose the result. Pending goes to step6_finalize, a replacement is ignored, and both
     * error callbacks pass the error on without a status code.
     */
    @Override
    protected void step3_1_execute() {
        Log.d("PaymentUsNfcRefundWorkflow", "Going online");
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        this.workflowFragment = getFragmentFactory().createExecuteFragment(transaction, this, transactionProcessor, new TransactionResultAdapter() {
            @Override
            public void approved() {
                finishOnlineProcessing();
            }

            @Override
            public void pending() {
                step6_finalize();
            }

            @Override
            public void decline() {
                finishOnlineProcessing();
            }

            @Override
            public void unableToGoOnline(MposError error) {
                errorTransaction(error);
            }

            @Override
            public void replaced(DefaultTransaction source, DefaultTransaction replacement) {
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(error);
            }
        });
        this.workflowFragment.start();
    }

    /**
     * The workflow state moves to POST_PAYMENT and the transaction to AWAITING_COMPLETION before
     * the final prompt is shown.
     */
    protected void finishOnlineProcessing() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        returnFinalStatus();
    }

    private void returnFinalStatus() {
        // The result is returned only after the prompt displays: APPROVED gives success and any
        // other status gives a declined failure. If the display fails, the transaction ends with a
        // terminal error even if it was approved.
        PaymentWorkflowHelper.showStatusCodePrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                if (transaction.getStatus() == TransactionStatus.APPROVED) {
                    returnSuccess();
                } else {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_DECLINED, "The transaction was declined online"));
                }
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow());
    }


    /**
     * The receipt is filled from AAC data first. A transaction already in ERROR keeps the error as
     * it is, a low battery gets its own status code, and anything else gets the terminal error
     * code.
     */
    protected void handleTransactionError(DefaultTransaction transaction, MposError error) {
        PaymentDetailsIccWrapper detailsWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(detailsWrapper.getDataAac(), transaction);
        if (transaction.getStatus() == TransactionStatus.ERROR) {
            errorTransaction(error);
        } else if (error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW, error);
        } else {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
        }
    }

    protected void updatePinState(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation) {
        // The state is only set when it differs, so repeated PIN updates do not re-announce
        // AWAITING_PIN.
        if (!TransactionState.AWAITING_PIN.equals(transaction.getState())) {
            transaction.setState(TransactionState.AWAITING_PIN);
        }
        PaymentWorkflowHelper.postPinInformationUpdate(accessory, pinInformation);
    }

    protected void handleCancelRequest(DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
        // The receipt is filled from AAC data before handleCancelReason turns the reason into a
        // result.
        PaymentDetailsIccWrapper detailsWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(detailsWrapper.getDataAac(), transaction);
        handleCancelReason(reason);
    }

    /**
     * The fallback flag is cleared first, so a card-error fallback set earlier does not carry into
     * the new detection.
     */
    @Override
    protected void handleEmvError(AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(false);
        // Both INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED and INTERFACE_DISABLED wait for any card, an
        // ICC-only switch waits for an inserted card, and CARD_NOT_SUPPORTED starts over. Every
        // other error type returns CARD_NOT_SUPPORTED detection.
        switch (errorType) {
            case INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED:
                returnFallback(CardDetectionState.WAITING_FOR_CARD);
                break;
            case INTERFACE_SWITCH_TO_ICC_REQUIRED:
                returnFallback(CardDetectionState.WAITING_FOR_CARD_ICC_ONLY);
                break;
            case CARD_NOT_SUPPORTED:
                returnStartOver();
                break;
            case INTERFACE_DISABLED:
                returnFallback(CardDetectionState.WAITING_FOR_CARD);
                break;
            default:
                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
                break;
        }
    }
}
