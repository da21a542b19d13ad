/*
 * Runs a contactless charge on a card reader. It shows the present-card prompt, then starts an NFC
 * transaction that can also accept a swiped or inserted card. Reader callbacks are routed into
 * approval, decline, online authorization, fallback or error paths. The online path records ARQC
 * tags and runs the DCC step. It then authorizes with the backend through
 * ExecuteTransactionFragment and passes the result back to the reader through
 * OnDeviceAuthorizationWorkflow. Later approved and declined callbacks are judged against the
 * approval type and transaction status that the online path sets. The shared
 * contactlessCardPresented flag makes the workflow ignore alternative-card callbacks once the
 * reader has made a contactless decision.
 */
package io.mpos.shared.workflows;

import bolts.Task;

import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.resolvecard.CardDetectionState;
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
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagTerminalVerificationResults;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.transactions.workflow.OnDeviceAuthorizationWorkflow;
import io.mpos.transactions.workflow.RequestSignaturePaymentWorkflow;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.workflow.callbacks.SuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.card.CardRemovalWatcher;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class PaymentNFCChargeWorkflow extends PaymentWorkflow {

    /**
     * Log tag passed to every Log call in this workflow.
     */
    private static final String TAG = "PaymentNFCChargeWorkflow";

    /**
     * Milliseconds that step1_2 sleeps after the card-not-supported prompt before showing the
     * present-card prompt again.
     */
    private static final long CARD_NOT_SUPPORTED_TIMEOUT = 5000;
    /**
     * Milliseconds the emvError callback sleeps on a background thread before handleEmvError picks
     * the fallback state.
     */
    private static final long FALLBACK_TIMEOUT = 1000;

    // flag to determine if we (should) have presented a contactless card. if so, then even if the
    // reader reports otherwise, we will go on with the transaction and not present (i.e.) MSR
    // fallback.
    private boolean contactlessCardPresented;

    /**
     * Passes all dependencies to PaymentWorkflow, which owns the transaction, configuration and
     * the shared helpers used below.
     */
    public PaymentNFCChargeWorkflow(final TransactionOperations transactionOperations, final Configuration configuration, final Locale locale, final DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }

    @Override
    protected void internalStart() {
        Log.i(TAG, "starting...");

        // Resets the flag on every start, so a freshly started run accepts swiped or inserted
        // cards again until the reader reaches a contactless decision.
        this.contactlessCardPresented = false;

        // Cancels any pending idle-screen timeout on the display before the present-card prompt is
        // requested.
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        step2_1_displayPresentCard();
    }

    /**
     * Moves the transaction to AWAITING_EXECUTION and shows the NFC card-not-supported prompt.
     * Only after the prompt succeeds does it go on to the timed wait, and a display failure ends
     * the transaction as a terminal error.
     */
    private void step1_1_displayCardNotSupportedBeforeContinuing() {
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                step1_2_waitUntilStartNewTransaction();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        }, LocalizationPrompt.CARD_NOT_SUPPORTED_NFC);
    }

    private void step1_2_waitUntilStartNewTransaction() {
        // The sleep runs on a Bolts background thread so the caller is not blocked. After 5000 ms
        // control re-enters step2_1, which loops the workflow back to asking for a card.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws InterruptedException {
                Thread.sleep(CARD_NOT_SUPPORTED_TIMEOUT);
                step2_1_displayPresentCard();
                return null;
            }
        });
    }

    /**
     * Sets AWAITING_CARD and shows PRESENT_CARD with the amount. The reader transaction is started
     * only from the prompt's success callback, so the shopper sees the prompt before the reader
     * accepts a card.
     */
    private void step2_1_displayPresentCard() {
        transaction.propagateStateChange(TransactionState.AWAITING_CARD);
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                step2_2_startTransaction();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        }, LocalizationPrompt.PRESENT_CARD, createAmountString());
    }

    private void step2_2_startTransaction() {
        ProcessingOptionsContainer processingOptions = this.getConfiguration().getProcessingOptionsContainer();
        // Derives from the processing options which of magstripe and ICC the reader also listens
        // on during the NFC transaction. A card that arrives that way is reported through
        // alternativeCard.
        EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = CardRemovalWatcher.getActiveInterfaces(processingOptions, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC));
        transaction.getAccessory().getCardProcessingModule().startNFCTransaction(transaction, activeInterfaces, new CardProcessingStartTransactionListener() {
            @Override
            public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation information) {
                step4_alternativeCardPresented(cardType, information);
            }

            @Override
            public void approved(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                inTerminalApproval();
            }

            @Override
            public void declined(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                inTerminalDecline();
            }

            @Override
            public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                inTerminalOnlineAuthorization();
            }

            // Application selection is not handled by this workflow; the callback does nothing.
            @Override
            public void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction, List<ApplicationInformation> list) {
                // NO OP
            }

            @Override
            public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                handleStartTransactionCancel(transaction, cancelReason);
            }

            @Override
            public void emvError(PaymentAccessory paymentAccessory, DefaultTransaction transaction, final AbstractCardProcessingModule.EmvErrorType emvErrorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // Delays the EMV error handling by FALLBACK_TIMEOUT on a background thread instead
                // of handling it inline in the reader callback.
                Task.callInBackground(new Callable<Void>() {

                    @Override
                    public Void call() throws InterruptedException {
                        Thread.sleep(FALLBACK_TIMEOUT);
                        handleEmvError(emvErrorType, fallbackStatus);
                        return null;
                    }
                });
            }

            @Override
            public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation pinInformation, String[] pins) {
                handleStartTransactionPinUpdate(paymentAccessory, transaction, pinInformation);
            }

            // Tells the reader whether to go on with the identified card. The answer is true only
            // when the processing options allow the identified scheme for its payment source.
            @Override
            public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                ProcessingOptionsContainer processingOptions = getConfiguration().getProcessingOptionsContainer();
                return processingOptions.isSchemeAllowed(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());
            }

            @Override
            public void identified(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                // Treats an identified card as unsupported and returns to the caller with the
                // CARD_NOT_SUPPORTED detection state.
                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            }

            @Override
            public boolean dccSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                // Always declines the reader-side DCC choice; this workflow runs its own DCC step
                // in inTerminalOnlineAuthorization before going online.
                return false;
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError error) {
                handleStartTransactionFailure(transaction, error);
            }
        });
    }

    /**
     * Copies the card's AAC tag data onto the transaction before reporting the terminal error, so
     * the failed transaction still carries the reader's ICC data.
     */
    private void handleStartTransactionFailure(DefaultTransaction transaction, MposError error) {
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        TlvObject[] tlvAac = wrapper.getDataAac();
        PaymentWorkflowHelper.applyIccTags(tlvAac, transaction);

        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
    }

    /**
     * Changes the state only when it is not already AWAITING_PIN, but still redraws the PIN entry
     * on every update.
     */
    private void handleStartTransactionPinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation) {
        if (!TransactionState.AWAITING_PIN.equals(transaction.getState())) {
            transaction.setState(TransactionState.AWAITING_PIN);
        }
        PaymentWorkflowHelper.displayPinEntry(accessory, pinInformation);
    }

    /**
     * Records the AAC tags, then picks the abort code. USER_CANCELED maps to shopper aborted and
     * NFC_TIMED_OUT to present-card timeout. Any other reason, including null since equals is
     * called on the constant, maps to shopper removed card.
     */
    private void handleStartTransactionCancel(DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

        TlvObject[] tlvAac = wrapper.getDataAac();
        PaymentWorkflowHelper.applyIccTags(tlvAac, transaction);
        if (AbstractCardProcessingModule.CancelReason.USER_CANCELED.equals(cancelReason)) {
            abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        } else if (AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT.equals(cancelReason)) {
            abortTransaction(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
        } else {
            abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
        }
    }

    /**
     * Marks that a contactless decision was reached. The ONLINE approval type is set by
     * inTerminalOnlineAuthorization, so an approval without a prior online step takes the offline
     * branch.
     */
    private void inTerminalApproval() {
        this.contactlessCardPresented = true;
        if (TransactionFlags.ApprovalType.ONLINE == transaction.getFlags().getApprovalType()) {
            this.inTerminalApproval_Online();
        } else {
            this.inTerminalApproval_Offline();
        }

    }

    private void inTerminalApproval_Online() {
        Log.d(TAG, "Transaction approved online.");
        // The execute route decides which statuses count as success: the external branch accepts
        // only PENDING, the internal one also ACCEPTED and APPROVED.
        if (TransactionExecuteRoute.EXTERNAL == transaction.getExecuteRoute()) {
            inTerminalApproval_Online_ExecuteRouteExternal();
        } else {
            inTerminalApproval_Online_ExecuteRouteInternal();
        }
    }

    private void inTerminalApproval_Online_ExecuteRouteInternal() {
        Log.d(TAG, "Executing post payment workflow");
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());

        final TlvObject[] dataTc;
        final TlvObject[] dataAac;

        // PENDING records the TC tags and goes to the signature step. ACCEPTED or APPROVED record
        // TC tags and show the approved prompt. Every other status records AAC tags and voids the
        // transaction as declined.
        switch (transaction.getStatus()) {
            case PENDING:
                dataTc = wrapper.getDataTc();
                PaymentWorkflowHelper.applyIccTags(dataTc, transaction);
                step4_signature();
                break;
            case ACCEPTED:
            case APPROVED:
                dataTc = wrapper.getDataTc();
                PaymentWorkflowHelper.applyIccTags(dataTc, transaction);
                step4_approved();
                break;
            default:
                dataAac = wrapper.getDataAac();
                PaymentWorkflowHelper.applyIccTags(dataAac, transaction);

                voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                break;
        }
    }

    private void inTerminalApproval_Online_ExecuteRouteExternal() {
        Log.d(TAG, "Executing post payment workflow with execute route external");
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());

        final TlvObject[] dataTc;
        final TlvObject[] dataAac;

        // Unlike the internal route, here even an APPROVED status falls into the void branch; only
        // PENDING proceeds to the signature step.
        if (transaction.getStatus() == TransactionStatus.PENDING) {
            dataTc = wrapper.getDataTc();
            PaymentWorkflowHelper.applyIccTags(dataTc, transaction);
            step4_signature();
        } else {
            dataAac = wrapper.getDataAac();
            PaymentWorkflowHelper.applyIccTags(dataAac, transaction);

            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * An offline approval is never accepted in this workflow. The TC tags are still recorded, then
     * the transaction ends with ERROR_APPROVED_OFFLINE and an accessory error.
     */
    private void inTerminalApproval_Offline() {
        Log.d(TAG, "Transaction falsely approved offline. Voiding transaction");

        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());

        final TlvObject[] dataTc = wrapper.getDataTc();

        PaymentWorkflowHelper.applyIccTags(dataTc, transaction);
        errorTransaction(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The reader incorrectly approved the transaction offline"));
    }

    /**
     * Decline handling has three outcomes. On the online path, a REPLACEMENT transaction set by
     * the backend's replaced callback clears unableToGoOnline and waits for a card again. Other
     * online declines are voided, and offline declines are decided by card scheme.
     */
    private void inTerminalDecline() {
        Log.d(TAG, "Transaction declined");
        this.contactlessCardPresented = true;
        if (TransactionFlags.ApprovalType.ONLINE == transaction.getFlags().getApprovalType()) {
            if (transaction.getFlags().getTransactionGeneration() == TransactionFlags.TransactionGeneration.REPLACEMENT) {
                transaction.setUnableToGoOnline(false);
                inTerminalDecline_OnlineRestart();
            } else {
                inTerminalDecline_Online();
            }
        } else {
            inTerminalDecline_Offline();
        }
    }

    /**
     * Records the AAC tags from the card, then voids the transaction with the
     * card-or-terminal-declined code.
     */
    private void inTerminalDecline_Online() {
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

        final TlvObject[] dataAac = wrapper.getDataAac();
        PaymentWorkflowHelper.applyIccTags(dataAac, transaction);

        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
    }

    private void inTerminalDecline_OnlineRestart() {
        // Returns to the caller with WAITING_FOR_CARD so the replacement transaction can be run
        // against a newly presented card.
        returnFallback(CardDetectionState.WAITING_FOR_CARD);
    }

    private void inTerminalDecline_Offline() {
        // The scheme can be null, so it is checked first. A Mastercard-family offline decline is
        // not voided; it clears unableToGoOnline and asks for the card again, while all other
        // schemes are voided with the AAC tags.
        if (transaction.getPaymentDetails().getScheme() != null && transaction.getPaymentDetails().getScheme().isMastercardFamily()) {
            transaction.setUnableToGoOnline(false);
            returnFallback(CardDetectionState.WAITING_FOR_CARD);
        } else {
            PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

            final TlvObject[] dataAac = wrapper.getDataAac();
            PaymentWorkflowHelper.applyIccTags(dataAac, transaction);

            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    private void inTerminalOnlineAuthorization() {
        Log.d(TAG, "going online");
        this.contactlessCardPresented = true;

        // Setting ONLINE here is what later sends the reader's approved and declined callbacks
        // into their online branches.
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.ONLINE);

        PaymentDetails paymentDetails = transaction.getPaymentDetails();
        // Only Visa-family cards read over NFC_ICC or NFC_MAGSTRIPE get the TVR check; other cards
        // keep the ARQC data exactly as the reader gave it.
        if (paymentDetails.getSource() == PaymentDetailsSource.NFC_ICC || paymentDetails.getSource() == PaymentDetailsSource.NFC_MAGSTRIPE) {
            if (paymentDetails.getScheme() != null && paymentDetails.getScheme().isVisaFamily()) {
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(paymentDetails);

                // add a zeroed TVR to the ARQC data if the reader did not provide one
                final TlvObject tvr = TLVHelper.findFirstItemInArray(TagTerminalVerificationResults.TAG_BYTES, wrapper.getDataArqc());
                if (tvr == null) {
                    byte[] zeroedTvr = ByteHelper.fromHexString("0000000000");
                    PrimitiveTlv newTvr = new PrimitiveTlv(TagTerminalVerificationResults.TAG_BYTES, zeroedTvr);

                    // getExtendedWithTlvObject yields an extended array that is stored back
                    // through setDataArqc. The ARQC data is then read again below from the
                    // transaction's payment details.
                    wrapper.setDataArqc(TLVHelper.getExtendedWithTlvObject(wrapper.getDataArqc(), newTvr));
                }
            }
        }

        // The ARQC tags are applied to the transaction before the DCC step. Backend execution in
        // step3_1 starts only from the DCC success callback.
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        final TlvObject[] dataArqc = wrapper.getDataArqc();
        PaymentWorkflowHelper.applyIccTags(dataArqc, transaction);

        startDccWorkflow(new SuccessCallback() {
            @Override
            public void success() {
                step3_1_execute();
            }
        });
    }

    @Override
    protected void step3_1_execute() {
        // Marks the workflow as IN_PAYMENT, then runs the backend authorization fragment.
        // Approved, pending and declined results are all passed back to the reader as online
        // results. unableToGoOnline and failure end the transaction with a code derived from the
        // server error.
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);

        workflowFragment = new ExecuteTransactionFragment(transaction, this, new TransactionCallbacks() {
            @Override
            public void approved() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void pending() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void decline() {
                // A backend decline is still sent to the reader, using this workflow's own
                // transaction because the first argument is null.
                step3_2_executeOnAccessory(null, true);
            }

            @Override
            public void unableToGoOnline(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, PaymentNFCChargeWorkflow.this.transaction), error);
            }

            @Override
            public void replaced(DefaultTransaction transaction, DefaultTransaction newTransaction) {
                Log.d(TAG, "got transaction replacement from backend, acting accordingly");


                Log.d(TAG, "declined transaction:" + newTransaction);

                // The REPLACEMENT flag is what inTerminalDecline checks later to restart card
                // waiting instead of voiding. The card module is handed the new transaction before
                // the reader is told the result.
                PaymentNFCChargeWorkflow.this.transaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
                PaymentNFCChargeWorkflow.this.transaction.getAccessory().getCardProcessingModule().setNewTransaction(newTransaction);

                step3_2_executeOnAccessory(newTransaction, true);
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, PaymentNFCChargeWorkflow.this.transaction), error);
            }
        });
        workflowFragment.execute();
    }

    private void step3_2_executeOnAccessory(DefaultTransaction transaction, boolean online) {
        // A null argument means the workflow's own transaction, so the same method serves both the
        // normal and the replacement path.
        transaction = (transaction != null ? transaction : this.transaction);

        workflowFragment = new OnDeviceAuthorizationWorkflow(transaction, this, online, new TransactionCallbacks() {
            @Override
            public void success() {
                // NOP
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        });
        workflowFragment.execute();
    }

    private void step4_approved() {
        // Moves to POST_PAYMENT and AWAITING_COMPLETION before showing the approved status prompt.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        step5_displayApproved();
    }

    @Override
    protected void step4_signature() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        // The server-based CVM requirement is applied before isSignatureRequired is checked, so it
        // can change whether a signature is requested. When no signature is needed, the method
        // finalizes directly without the approved prompt.
        applyServerBasedCvmRequirement();

        if (!PaymentWorkflowHelper.isSignatureRequired(transaction)) {
            step6_finalize();
        } else {

            workflowFragment = new RequestSignaturePaymentWorkflow(transaction, this, new BooleanSuccessCallback() {
                @Override
                public void success(boolean success) {
                    if (success) {
                        Log.d(TAG, "signature verified, we continue now");
                        // signature check passed, move on
                        step5_displayApproved();
                    } else {
                        Log.d(TAG, "signature was NOT verified, aborting now");
                        // signature not valid, abort
                        PaymentNFCChargeWorkflow.this.transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                    }
                }
            }, new TransactionCallbacks() {
                @Override
                public void failure(MposError error) {
                    // Any failure inside the signature fragment voids the transaction without a
                    // specific status code.
                    voidTransaction();
                }
            });
            workflowFragment.execute();
        }
    }

    private void step4_alternativeCardPresented(AbstractCardProcessingModule.CardType cardType, final MagstripeInformation information) {

        // Once a contactless approval, decline or online step has happened, a swiped or inserted
        // card is ignored rather than triggering a fallback.
        if (this.contactlessCardPresented) {
            return;
        }

        // MAGSTRIPE builds new details from the stripe data. ICC rewrites the current details as a
        // fallback, and EMV hands back empty ICC details. UNKNOWN is only logged, so the workflow
        // does not advance for that type.
        switch (cardType) {
            case MAGSTRIPE:
                step4_alternativeCard_returnWithMagstripe(information);
                break;
            case ICC:
                step4_alternativeCard_returnWithICC();
                break;
            case EMV:
                step4_alternativeCard_returnWithEMV();
                break;

            case UNKNOWN:
                Log.e(TAG, "UNKNOWN cardType presented");
                break;
        }
    }

    private void step4_alternativeCard_returnWithEMV() {
        // Fresh details carry only the ICC source, so the caller gets an inserted-chip signal
        // without any NFC data.
        DefaultPaymentDetails data = new DefaultPaymentDetails();
        data.setSource(PaymentDetailsSource.ICC);
        returnAlternativeCardPresented(data);
    }

    /**
     * Mutates the existing payment details in place, keeping what the reader already read. It
     * marks them as an ICC fallback with reason CARD_ERROR and then returns the
     * magstripe-fallback-with-indicator state.
     */
    private void step4_alternativeCard_returnWithICC() {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.ICC);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);

        returnFallback(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
    }

    private void step4_alternativeCard_returnWithMagstripe(final MagstripeInformation information) {
        DefaultPaymentDetails data = new DefaultPaymentDetails();

        data.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);

        PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(data);
        wrapper.setMagstripeInformation(information);

        // The scheme is derived from the masked account number. The scheme name is stored on the
        // wrapper and the scheme itself on the details, so both views agree.
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(information.getMaskedAccountNumber(), true);

        wrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
        data.setScheme(scheme);

        returnAlternativeCardPresented(data);
    }

    private void step5_displayApproved() {
        // Shows COMPLETED_WITH_STATUS with the transaction's status details code and refund flag;
        // only after the prompt succeeds does it move on to the timed finish.
        PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                displayApprovedAwaitTimeout();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
    }

    private void displayApprovedAwaitTimeout() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // A PENDING transaction is finalized at once without waiting. Any other status
                // keeps the prompt for TRANSACTION_APPROVED_PROMPT_AWAIT_TIMEOUT before returning
                // success, off the caller's thread.
                if (transaction.getStatus() == TransactionStatus.PENDING) {
                    step6_finalize();
                } else {
                    Thread.sleep(TRANSACTION_APPROVED_PROMPT_AWAIT_TIMEOUT);
                    returnSuccess();
                }

                return null;
            }
        });
    }

    @Override
    protected void handleEmvError(AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(false);

        // ICC-or-MSR switch and disabled interface both wait for any card, while ICC-only switch
        // waits for a chip. CARD_NOT_SUPPORTED starts over, and every other type, including null,
        // returns CARD_NOT_SUPPORTED.
        if (emvErrorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED) {
            returnFallback(CardDetectionState.WAITING_FOR_CARD);
        } else if (emvErrorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED) {
            returnFallback(CardDetectionState.WAITING_FOR_CARD_ICC_ONLY);

        } else if (emvErrorType == AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED) {
            returnStartOver();
        } else if (emvErrorType == AbstractCardProcessingModule.EmvErrorType.INTERFACE_DISABLED) {
            returnFallback(CardDetectionState.WAITING_FOR_CARD);
        } else {
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
        }
    }
}
