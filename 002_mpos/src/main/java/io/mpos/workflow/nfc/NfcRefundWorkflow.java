/*
 * Runs a contactless refund on a card reader: it prompts for a card, starts an NFC transaction on
 * the accessory, and turns the reader's callbacks into payment details and a transaction outcome.
 * The approval type is forced to OFFLINE at the start and becomes ONLINE only when the reader
 * requests online authorization. That flag decides which post-approval branch runs and, in
 * finishTransaction, whether an offline status screen is shown or the transaction goes online. The
 * contactlessDetected field is set once an NFC result arrives so that later alternative-card
 * reports are ignored. Declines, online authorizations and non-online approvals all pass through
 * checkCardSupport, which either reports an unsupported card or runs an ExecuteTransactionWorkflow
 * as the current step.
 */
package io.mpos.workflow.nfc;

import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.workflows.PaymentWorkflowState;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.cardprocessing.ActiveInterfaceResolver;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.payment.workflow.ExecuteTransactionWorkflow;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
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

public class NfcRefundWorkflow extends PaymentWorkflow {

    /**
     * Reset to false in execute and set to true by onApproved, onDeclined and
     * onOnlineAuthorization. Once it is true, alternativeCard and handleCardType return early, so
     * a later swipe or insert cannot replace the contactless payment details.
     */
    private boolean contactlessDetected;

    public NfcRefundWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
    }

    @Override
    protected void execute() {
        Log.i("NFCRefundWorkflow", "starting...");
        contactlessDetected = false;
        // force offline for refunds
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);

        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        presentCard();
    }

    /**
     * The transaction moves to AWAITING_EXECUTION before the PRESENT_CARD prompt with the
     * formatted amount is shown. The NFC transaction starts only after the display confirms the
     * prompt. A display failure ends the refund with ERROR_TERMINAL_ERROR without reaching the
     * reader.
     */
    private void presentCard() {
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            @Override
            public void onOperationSuccess(Object source, Object param) {
                handleSuccess((Accessory) source, (LocalizationPrompt) param);
            }

            @Override
            public void onOperationFailure(Object source, MposError exception) {
                handleFailure((Accessory) source, exception);
            }

            public void handleSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                runSecondaryChecks();
            }

            public void handleFailure(Accessory accessory, MposError exception) {
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.PRESENT_CARD, formatAmount());

    }

    void runSecondaryChecks() {
        // MAGSTRIPE and ICC are only candidates here; the resolver filters them against
        // processingOptionsContainer. Any interface that survives lets the reader report a swiped
        // or inserted card through alternativeCard while it waits for a tap.
        EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC));

        transaction.getAccessory().getCardProcessingModule().startNFCTransaction(transaction, activeInterfaces, new CardProcessingStartTransactionListener() {
            @Override
            public void approved(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                onApproved();
            }

            @Override
            public void declined(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                onDeclined();
            }

            @Override
            public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
                handleCancel(transaction, reason);
            }

            @Override
            public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
                // This check and the same check in handleCardType both stop non-contactless
                // detection once any NFC result has been seen.
                if (contactlessDetected) {
                    Log.t("NFCRefundWorkflow", "Skipping alternative card detection. We already have a contactless card");
                    return;
                }
                handleCardType(cardType, magstripeInformation);
            }

            @Override
            public void identified(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                // The AAC data is applied to the transaction before failing, so the terminal error
                // carries the card's decline cryptogram tags.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction, List<ApplicationInformation> applicationInformations) {
                //TODO  no application selection
            }

            @Override
            public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation pinInformation, String[] panError) {
                handlePinUpdate(paymentAccessory, transaction, pinInformation);
            }

            @Override
            public void emvError(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType errorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // The one-second sleep runs on a bolts background task, so this callback returns
                // to the reader at once. If the sleep is interrupted, the exception ends the task
                // and handleFallback is not called.
                Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws InterruptedException {
                        // Wait a second before handling the EMV error.
                        Thread.sleep(1000);
                        handleFallback(errorType, fallbackStatus);
                        return null;
                    }
                });
            }

            @Override
            public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                onOnlineAuthorization();
            }

            @Override
            public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                // TODO always confirm transaction.
                return true;
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError mposError) {
                // Uses the transaction passed by the reader callback, not the workflow's field.
                failWithTerminalError(transaction);
            }
        });
    }


    /**
     * MAGSTRIPE builds new details from the track data, ICC marks the existing details as a
     * CARD_ERROR fallback, and EMV builds new ICC-source details. UNKNOWN and any other value are
     * only logged or ignored, leaving the workflow waiting for further callbacks.
     */
    private void handleCardType(AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
        if (contactlessDetected) {
            return;
        }
        switch (cardType) {
            case MAGSTRIPE:
                processMagstripe(magstripeInformation);
                break;
            case ICC:
                fallbackToMagstripe();
                break;
            case EMV:
                processEmvDetails();
                break;
            case UNKNOWN:
                Log.e("NFCRefundWorkflow", "UNKNOWN cardType presented");
                break;
            default:
                break;
        }
    }

    /**
     * Only the source is set on the new details; no scheme is set here before they are passed to
     * notifyPaymentDetails.
     */
    void processEmvDetails() {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.ICC);
        notifyPaymentDetails(paymentDetails);
    }

    /**
     * Unlike the other two branches, this changes the transaction's current payment details in
     * place, which must be a DefaultPaymentDetails. It then reports a state that allows magstripe
     * fallback.
     */
    void fallbackToMagstripe() {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
        notifyCardError(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
    }


    /**
     * The scheme is derived from the masked account number, and its name is stored on the
     * magstripe wrapper while the scheme itself goes on the details. Both must be set before
     * notifyPaymentDetails.
     */
    void processMagstripe(MagstripeInformation magstripeInformation) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        magstripeWrapper.setMagstripeInformation(magstripeInformation);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true);
        magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
        paymentDetails.setScheme(scheme);

        notifyPaymentDetails(paymentDetails);
    }

    /**
     * Because execute forces OFFLINE, the type can only be ONLINE here if onOnlineAuthorization
     * ran earlier in the same transaction. The TC data is applied in both branches.
     */
    private void onApproved() {
        contactlessDetected = true;
        PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataTc(), transaction);

        if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
            onApprovedOnline();
        } else {
            // Uh oh, false approval! Void transaction
            voidFalseApproval();
        }
    }

    private void onApprovedOnline() {
        Log.d("NFCRefundWorkflow", "Transaction approved online.");
        // The EXTERNAL route accepts only a PENDING status; the other route also accepts APPROVED.
        if (transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
            executeExternalPostPayment();
        } else {
            executePostPayment();
        }
    }

    private void executePostPayment() {
        Log.d("NFCRefundWorkflow", "Executing post payment workflow");

        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());

        // A PENDING status goes straight to completePostPayment. APPROVED first shows the
        // completion prompt through startPostPayment. Any other status, for example DECLINED, ends
        // with DECLINED_CARD_OR_TERMINAL_DECLINED.
        if (transaction.getStatus() == TransactionStatus.PENDING) {
            PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), transaction);
            completePostPayment();

        } else if (transaction.getStatus() == TransactionStatus.APPROVED) {
            PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), transaction);
            startPostPayment();

        } else {
            declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    private void executeExternalPostPayment() {
        Log.d("NFCRefundWorkflow", "Executing post payment workflow with execute route external");
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());

        if (transaction.getStatus() == TransactionStatus.PENDING) {
            PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), transaction);
            completePostPayment();
        } else {
            declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * Reached only when the approval type is not ONLINE. The type is set to OFFLINE, the ARQC data
     * is applied, and the refund continues through the same card-support check used for declines
     * and online authorizations.
     */
    private void voidFalseApproval() {
        Log.d("NFCRefundWorkflow", "Transaction falsely approved offline. Voiding transaction");
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataArqc(), transaction);

        checkCardSupport();
    }

    /**
     * A card decline does not end the refund here. The AAC data is applied, and the flow continues
     * through checkCardSupport and the execute workflow.
     */
    private void onDeclined() {
        contactlessDetected = true;
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), transaction);

        if (!transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.ONLINE)) {
            // approval type could have been set to ONLINE by onOnlineAuthorization before declining the transaction,
            // if that is the case, do not overwrite it.
            transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        }
        // The AAC is copied into the ARQC slot so that later steps reading the ARQC see the
        // decline cryptogram.
        iccWrapper.setDataArqc(iccWrapper.getDataAac());
        checkCardSupport();
    }

    /**
     * Setting ONLINE here is what lets onApproved and finishTransaction take their online
     * branches. The customer verification computed here stays only if the card turns out to be
     * unsupported; checkCardSupport replaces it with NONE otherwise.
     */
    private void onOnlineAuthorization() {
        contactlessDetected = true;
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.ONLINE);
        PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataArqc(), transaction);

        PaymentDetailsCustomerVerificationDetailed verificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(transaction);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(verificationDetailed);

        checkCardSupport();
    }

    private void checkCardSupport() {
        // Checks the scheme and source pair against the provider's processing options. The
        // transaction must already hold DefaultPaymentDetails, since the allowed branch casts
        // them.
        if (!((DefaultProvider) transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer().isSchemeAllowed(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource())) {
            notifyCardError(CardDetectionState.CARD_NOT_SUPPORTED);
        } else {
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
            startPayment();
        }
    }

    @Override
    protected void startPayment() {
        // The state is set and the step is stored in currentStep before start is called, so the
        // workflow can track the running step. onProceed, onConfirmed and onRejected all lead to
        // finishTransaction. onFailed and onError map the error to status details through
        // statusDetailsFor.
        setState(PaymentWorkflowState.IN_PAYMENT);
        currentStep = new ExecuteTransactionWorkflow(transaction, provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onProceed() {
                finishTransaction();
            }

            @Override
            public void onConfirmed() {
                finishTransaction();
            }

            @Override
            public void onRejected() {
                finishTransaction();
            }

            @Override
            public void onFailed(MposError error) {
                failWithCode(statusDetailsFor(error, transaction));
            }

            @Override
            public void onTransactionsUpdated(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {
                // Not used here.
            }

            @Override
            public void onError(MposError error) {
                failWithCode(statusDetailsFor(error, transaction));
            }
        });
        currentStep.start();
    }


    /**
     * Moves the workflow to POST_PAYMENT and the transaction to AWAITING_COMPLETION before any
     * prompt is shown. Approval happens only after the completion prompt succeeds.
     */
    protected void startPostPayment() {
        setState(PaymentWorkflowState.POST_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        showCompletionPrompt();
    }

    private void showCompletionPrompt() {
        PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            @Override
            public void onOperationSuccess(Object source, Object param) {
                handleSuccess((Accessory) source, (LocalizationPrompt) param);
            }

            @Override
            public void onOperationFailure(Object source, MposError exception) {
                handleFailure((Accessory) source, exception);
            }

            public void handleSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                approve();
            }

            public void handleFailure(Accessory accessory, MposError exception) {
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
    }


    protected void failWithTerminalError(DefaultTransaction transaction) {
        // The parameter shadows the transaction field, so the AAC tags go onto the object the
        // reader passed in.
        PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
        failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
    }

    protected void handlePinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation) {
        // The state is set only when it differs, so repeated PIN updates set AWAITING_PIN once
        // while still refreshing the PIN entry display each time. This uses setState rather than
        // propagateStateChange.
        if (!TransactionState.AWAITING_PIN.equals(transaction.getState())) {
            transaction.setState(TransactionState.AWAITING_PIN);
        }
        PaymentWorkflowHelper.displayPinEntry(accessory, pinInformation);
    }

    protected void handleCancel(DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason reason) {
        PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
        // USER_CANCELED maps to shopper aborted and NFC_TIMED_OUT to present-card timeout. Any
        // other reason, including null (the equals calls are on the constants), is treated as the
        // card being removed.
        if (AbstractCardProcessingModule.CancelReason.USER_CANCELED.equals(reason)) {
            abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        } else if (AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT.equals(reason)) {
            abortWithCode(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
        } else {
            abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
        }
    }

    void finishTransaction() {
        // OFFLINE shows the status on the reader, waits two seconds and then completes. Any other
        // approval type calls goOnline(true) instead.
        if (transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.OFFLINE)) {
            showOfflineStatus();
        } else {
            goOnline(true);
        }
    }

    void showOfflineStatus() {

        // A display failure ends the refund with ERROR_TERMINAL_ERROR instead of completing it.
        PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            @Override
            public void onOperationSuccess(Object source, Object param) {
                handleSuccess((Accessory) source, (LocalizationPrompt) param);
            }

            @Override
            public void onOperationFailure(Object source, MposError exception) {
                handleFailure((Accessory) source, exception);
            }

            public void handleSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                continueAfterDelay();
            }

            public void handleFailure(Accessory accessory, MposError exception) {
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());

    }

    private void continueAfterDelay() {
        // The delay runs on a background task so the display callback is not held. If the sleep is
        // interrupted, completePostPayment is never called.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                // Wait two seconds before completing.
                Thread.sleep(2000);
                completePostPayment();
                return null;
            }
        });
    }

}
