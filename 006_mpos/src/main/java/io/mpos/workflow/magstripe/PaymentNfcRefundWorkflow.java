/*
 * Runs a contactless refund on a payment accessory: it asks for the card, starts an NFC
 * transaction on the card processing module, and turns the module's callbacks into workflow steps.
 * Approved, declined and online-authorization card results set the shared finished flag and go
 * through a scheme check and a factory-built payment fragment into an ExecuteTransactionFragment.
 * Its approved or declined result then either closes the refund offline with a status prompt or
 * hands it to step3_2_executeOnAccessory. Other card types reported on the other interfaces become
 * fallback or alternative-card results, and the finished flag makes late ones be ignored. The
 * order is internalStart, then promptCardPresentation, then startNfcTransaction, then the listener
 * callbacks.
 */
package io.mpos.workflow.magstripe;

import bolts.Task;

import io.mpos.core.TransactionService;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.payment.support.ActiveInterfaceFilter;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.payment.workflow.request.TransactionLookup;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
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
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Builds on PaymentWorkflow, whose inherited results (returnSuccess, returnFailure,
 * returnFallback, errorTransaction, abortTransaction, voidTransaction) end every path below, and
 * whose workflowFragment field is replaced by each fragment step.
 */
public class PaymentNfcRefundWorkflow extends PaymentWorkflow {

    // set once the contactless card result has been received
    private boolean finished;
    /**
     * Built from the transaction service in the constructor and used only as the lookup handed to
     * ExecuteTransactionFragment in step3_1_execute.
     */
    private TransactionLookup processingHelper;
    /**
     * Taken from the transaction once at construction and used for the display, the prompts and
     * the card processing module.
     */
    private AbstractPaymentAccessory accessory;

    public PaymentNfcRefundWorkflow(final TransactionService transactionService, final Configuration configuration, final Locale givenLocale, final DefaultTransaction transaction, final WorkflowFragmentFactory fragmentFactory) {
        super(transactionService, configuration, givenLocale, transaction, fragmentFactory);
        this.accessory = transaction.getAccessory();
        this.processingHelper = new TransactionLookup(transactionService);
    }

    @Override
    protected void internalStart() {
        Log.i("PaymentNfcRefundWorkflow", "starting...");
        // Reset on each start so that alternative-card events are handled again until a card
        // result arrives in this run.
        this.finished = false;
        // Starts as OFFLINE; only handleOnlineAuthorization switches it to ONLINE, and
        // completePayment later branches on this value.
        this.transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        this.accessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        promptCardPresentation();
    }


    private void promptCardPresentation() {
        this.transaction.propagateStateChange(TransactionState.AWAITING_CARD);
        // With NO_NFC_START_DISPLAY the prompt text is only posted and NFC starts at once.
        // Otherwise NFC starts only after showPromptWithType reports success, and a failed prompt
        // ends the refund with ERROR_TERMINAL_ERROR before any card reading.
        if (this.accessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.NO_NFC_START_DISPLAY)) {
            PaymentWorkflowHelper.postTextUpdate(this.accessory, LocalizationPrompt.PRESENT_CARD, null, transaction.getType(), createAmountString());
            startNfcTransaction();
            return;
        }
        PaymentWorkflowHelper.showPromptWithType(this.accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(final Accessory accessory, final LocalizationPrompt output) {
                        startNfcTransaction();
                    }

                    @Override
                    public void onOperationFailure(final Accessory accessory, final MposError error) {
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }
                }, LocalizationPrompt.PRESENT_CARD, transaction.getType(),
                createAmountString());
    }

    void startNfcTransaction() {
        final ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        // Starts from MAGSTRIPE and ICC and lets ActiveInterfaceFilter reduce that set according
        // to the configured processing options. The filtered set is what startNFCTransaction
        // receives as the active interfaces, so an interface the options exclude produces no
        // alternative-card events.
        final EnumSet<AbstractCardProcessingModule.ActiveInterface> filteredActiveInterfaces = ActiveInterfaceFilter.filterActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC));
        // Profiling starts here, and most outcome callbacks below close it with reportEnd or
        // reportEndWithError, labelled by the outcome.
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());
        this.accessory.getCardProcessingModule().startNFCTransaction(this.transaction, processingOptionsContainer.getBehaviors(), filteredActiveInterfaces, new CardProcessingStartTransactionListener() {
            @Override
            public void appSelection(final PaymentAccessory sender, final DefaultTransaction transaction, final List<ApplicationInformation> applications) {
            }

            @Override
            public void alternativeCard(final PaymentAccessory sender, final DefaultTransaction transaction, final AbstractCardProcessingModule.CardType cardType, final MagstripeInformation magstripeInformation, final boolean isFallbackMagstripe) {
                // After approved, declined or onlineAuthorization has set finished, a late
                // alternative card event is dropped before profiling is closed a second time.
                if (finished) {
                    Log.t("PaymentNfcRefundWorkflow", "Skipping alternative card detection. We already have a contactless card");
                    return;
                }
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "alternative card");
                handleAlternativeCard(cardType, magstripeInformation, isFallbackMagstripe);
            }

            @Override
            public void manualApplicationSelection(final PaymentAccessory sender, final DefaultTransaction transaction) {
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).setManualApplicationSelection(true);
                // Manual application selection is not carried out here. The details are only
                // flagged, and the workflow returns the INSERT_REQUIRED fallback.
                returnFallback(CardDetectionState.INSERT_REQUIRED);
            }

            @Override
            public void approved(final PaymentAccessory sender, final DefaultTransaction transaction) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                handleApproved();
            }

            @Override
            public void declined(final PaymentAccessory sender, final DefaultTransaction transaction) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "declined");
                handleDeclined();
            }

            @Override
            public void onlineAuthorization(final PaymentAccessory sender, final DefaultTransaction defaultTransaction) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "online auth");
                handleOnlineAuthorization();
            }

            @Override
            public void pinUpdate(final PaymentAccessory sender, final DefaultTransaction transaction, final PinInformation pinInformation, final String[] pinAttributes) {
                handlePinUpdate(sender, transaction, pinInformation);
            }

            @Override
            public void cancel(final PaymentAccessory sender, final DefaultTransaction transaction, final AbstractCardProcessingModule.CancelReason reason) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                handleCancel(transaction, reason);
            }

            @Override
            public void emvError(final PaymentAccessory sender, final DefaultTransaction transaction, final AbstractCardProcessingModule.EmvErrorType emvErrorType, final AbstractCardProcessingModule.FallbackStatus status) {
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), ProcessingOnDeviceMeasurement.informationFromEmvError(transaction, emvErrorType, status));

                // handle the EMV error after a delay on a background thread
                Task.callInBackground(new Callable<Void>() {
                    public Void sleepAndHandleEmvError() throws InterruptedException {
                        final int sleepTime = 2000;
                        Thread.sleep(sleepTime);
                        handleEmvError(emvErrorType, status);
                        return null;
                    }

                    @Override
                    public Void call() throws InterruptedException {
                        return sleepAndHandleEmvError();
                    }
                });
            }

            @Override
            public boolean dccSelection(final PaymentAccessory sender, final DefaultTransaction transaction) {
                // Returning false declines DCC selection at the card module level.
                return false;
            }

            @Override
            public void identified(final PaymentAccessory sender, final DefaultTransaction transaction) {
                // Identification is treated as an inconsistency in this flow. AAC data is written
                // to the receipt, and the transaction ends with an INTERNAL_INCONSISTENCY error.
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataAac(), transaction);
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Identification steps was triggered incorrectly"));
            }

            @Override
            public boolean continueAfterIdentification(final PaymentAccessory sender, final DefaultTransaction transaction) {
                // Always lets the module continue after identification.
                return true;
            }

            @Override
            public void failure(final PaymentAccessory sender, final DefaultTransaction transaction, final MposError error) {
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                handleTransactionFailure(transaction, error);
            }
        });
    }

    private void handleAlternativeCard(final AbstractCardProcessingModule.CardType cardType, final MagstripeInformation magstripeInformation, final boolean isFallbackMagstripe) {
        // Repeats the finished check so that this method stays a no-op after a card result, even
        // when it is called outside the listener.
        if (this.finished) {
            return;
        }
        // MAGSTRIPE returns the swiped card as an alternative card, ICC flags a card-error
        // fallback to magstripe, and EMV returns a bare ICC alternative card. UNKNOWN is only
        // logged, and any other type is ignored, so in those cases the workflow gets no result
        // from this event.
        switch (cardType) {
            case MAGSTRIPE:
                returnMagstripeAlternativeCard(magstripeInformation, isFallbackMagstripe);
                break;
            case ICC:
                fallbackToMagstripe();
                break;
            case EMV:
                returnIccAlternativeCard();
                break;
            case UNKNOWN:
                Log.e("PaymentNfcRefundWorkflow", "UNKNOWN cardType presented");
                break;
            default:
        }
    }

    private void returnIccAlternativeCard() {
        // Fresh details carrying only the ICC source, without card data, signal that the card
        // should be handled on the contact interface.
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.ICC);
        returnAlternativeCardPresented(paymentDetails);
    }

    private void fallbackToMagstripe() {
        ((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setFallback(true);
        ((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
        returnFallback(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED);
    }

    private void returnMagstripeAlternativeCard(final MagstripeInformation magstripeInformation, final boolean isFallbackMagstripe) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        // A fallback swipe gets the MAGNETIC_STRIPE_FALLBACK source plus the fallback flag with
        // reason CARD_ERROR; a normal swipe gets only the MAGNETIC_STRIPE source.
        if (isFallbackMagstripe) {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
            paymentDetails.setFallback(true);
            paymentDetails.setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
        } else {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        magstripeWrapper.setMagstripeInformation(magstripeInformation);
        // The scheme is derived from the masked account number through CardHelper. Both the scheme
        // and its name from PaymentDetailsSchemesContainer are stored, so the details stay
        // consistent with each other.
        final PaymentDetailsScheme schemeForAccountNumber = CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true);
        magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(schemeForAccountNumber));
        paymentDetails.setScheme(schemeForAccountNumber);
        returnAlternativeCardPresented(paymentDetails);
    }

    private void handleApproved() {
        // Setting finished first stops any alternative-card event that arrives while the approval
        // is being processed.
        this.finished = true;
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataTc(), transaction);
        // A card approval that was online-authorized goes to the status check in
        // executePostPayment; any other approval continues like a card result through customer
        // verification.
        if (transaction.isOnlineAuthorized()) {
            this.executePostPayment();
        } else {
            this.voidFalselyApprovedTransaction();
        }
    }

    private void executePostPayment() {
        Log.d("PaymentNfcRefundWorkflow", "Executing post payment workflow");
        final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this.transaction.getPaymentDetails());
        // Only APPROVED status reaches post payment, with the TC data written to the receipt
        // again. Any other status voids the refund with DECLINED_CARD_OR_TERMINAL_DECLINED.
        if (this.transaction.getStatus() == TransactionStatus.APPROVED) {
            PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataTc(), this.transaction);
            this.beginPostPayment();
        } else {
            this.voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    private void voidFalselyApprovedTransaction() {
        Log.d("PaymentNfcRefundWorkflow", "Transaction falsely approved offline. Voiding transaction");
        // Forces OFFLINE and writes ARQC data to the receipt, so completePayment later takes the
        // offline completion branch.
        this.transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this.transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataArqc(), this.transaction);
        continueWithCustomerVerification();
    }

    private void handleDeclined() {
        this.finished = true;
        final PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this.transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataAac(), this.transaction);
        // Keeps ONLINE if it was already set and otherwise forces OFFLINE; the approval type
        // decides how completePayment finishes after the server call.
        if (!this.transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.ONLINE)) {
            this.transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        }
        iccWrapper.setDataAac(iccWrapper.getDataAac());
        continueWithCustomerVerification();
    }

    private void handleOnlineAuthorization() {
        this.finished = true;
        // ONLINE here makes completePayment finish through step3_2_executeOnAccessory(true)
        // instead of the offline status prompt.
        this.transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.ONLINE);
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) this.transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataArqc(), this.transaction);
        // The verification detail derived from the transaction is stored here, but
        // continueWithCustomerVerification replaces it with NONE before the payment fragment runs.
        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(this.transaction);
        ((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);
        continueWithCustomerVerification();
    }

    private void continueWithCustomerVerification() {
        // A scheme and source combination that the processing options disallow stops the refund
        // here with the CARD_NOT_SUPPORTED fallback, and no server call is made.
        if (!getConfiguration().getProcessingOptionsContainer().isSchemeAllowed(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource())) {
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        // The factory-built fragment covers the DCC step. Its success leads to step3_1_execute,
        // and an abort ends the refund with ABORTED_SHOPPER_ABORTED.
        this.workflowFragment = this.getFragmentFactory().createPaymentFragment(this.transaction, this.transactionProcessor, new DccSelectionListener() {
            @Override
            public void success() {
                step3_1_execute();
            }

            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }
        });
        this.workflowFragment.execute();
    }

    @Override
    protected void step3_1_execute() {
        // Marks the workflow IN_PAYMENT before the server execution. Approved and decline both
        // lead to completePayment, which then reports the outcome from the transaction's own
        // status.
        this.updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        this.workflowFragment = new ExecuteTransactionFragment(this.transaction, this, this.processingHelper, new TransactionResultAdapter() {
            @Override
            public void approved() {
                completePayment();
            }

            @Override
            public void pending() {
                // A refund must not stay pending, so PENDING is turned into
                // ERROR_SERVER_INVALID_RESPONSE.
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Refund transaction returned PENDING after execution"));
            }

            @Override
            public void decline() {
                completePayment();
            }

            @Override
            public void unableToGoOnline(final MposError error) {
                // Not reaching the server is passed on as an error with the given MposError. A
                // plain failure instead goes to returnFailure.
                errorTransaction(error);
            }

            @Override
            public void failure(final MposError error) {
                returnFailure(error);
            }

            @Override
            public void replaced(final DefaultTransaction original, final DefaultTransaction replacement) {

            }
        });
        this.workflowFragment.execute();
    }

    /**
     * Moves the workflow to POST_PAYMENT and announces AWAITING_COMPLETION before the final
     * prompt, so listeners see the completion phase first.
     */
    protected void beginPostPayment() {
        this.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        this.finishPostPayment();
    }


    private void finishPostPayment() {
        // Shows the completed-with-status prompt using the transaction's status code. When the
        // prompt succeeds, returnSuccess is called without rechecking the status, because only an
        // APPROVED refund gets here. A failed prompt becomes ERROR_TERMINAL_ERROR.
        PaymentWorkflowHelper.showStatusCodePrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(final Accessory accessory, final LocalizationPrompt output) {
                        returnSuccess();
                    }

                    @Override
                    public void onOperationFailure(final Accessory accessory, final MposError error) {
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }
                }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(),
                transaction.getWorkflow());
    }

    protected void handleTransactionFailure(final DefaultTransaction transaction, final MposError error) {
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        // AAC data is written to the receipt first, so a failed refund still has card data on its
        // receipt.
        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataAac(), transaction);
        // If the transaction is already in ERROR, the module's error is passed on as it is.
        // Otherwise a low battery maps to ERROR_TERMINAL_BATTERY_LOW, and everything else maps to
        // ERROR_TERMINAL_ERROR.
        if (transaction.getStatus() == TransactionStatus.ERROR) {
            this.errorTransaction(error);
        } else {
            if (error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
                this.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW, error);
            } else {
                this.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        }
    }

    protected void handlePinUpdate(final PaymentAccessory sender, final DefaultTransaction transaction, final PinInformation pinInformation) {
        // Sets AWAITING_PIN only on the first PIN update, so repeated updates do not change the
        // state again; every update is still forwarded to the accessory.
        if (!TransactionState.AWAITING_PIN.equals(transaction.getState())) {
            transaction.setState(TransactionState.AWAITING_PIN);
        }
        PaymentWorkflowHelper.postPinInformationUpdate(sender, pinInformation);
    }

    protected void handleCancel(final DefaultTransaction transaction, final AbstractCardProcessingModule.CancelReason reason) {
        // Writes AAC data to the receipt before the inherited handleCancelReason picks the final
        // result for the cancel reason.
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.fillReceiptDetails(iccWrapper.getDataAac(), transaction);
        this.handleCancelReason(reason);
    }

    private void completePayment() {
        // For example, a card decline without online authorization keeps OFFLINE and ends with the
        // status prompt here. An onlineAuthorization callback sets ONLINE, so the result goes on
        // to step3_2_executeOnAccessory(true).
        if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.OFFLINE) {
            completeOfflineTransaction();
            return;
        }
        step3_2_executeOnAccessory(true);
    }

    private void completeOfflineTransaction() {
        PaymentWorkflowHelper.showStatusCodePrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(final Accessory accessory, final LocalizationPrompt output) {
                        // After the prompt, an APPROVED status ends in success, and any other
                        // status ends as a failure carrying the transaction's stored error.
                        if (transaction.getStatus() == TransactionStatus.APPROVED) {
                            returnSuccess();
                        } else {
                            returnFailure(transaction.getError());
                        }
                    }

                    @Override
                    public void onOperationFailure(final Accessory accessory, final MposError error) {
                        // If the prompt itself fails, the refund ends with ERROR_TERMINAL_ERROR
                        // whatever its status.
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }
                }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(),
                transaction.getWorkflow());
    }

}
