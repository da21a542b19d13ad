/*
 * Runs an EMV chip charge on a payment accessory as a chain of asynchronous callbacks, each step
 * starting only when the previous listener fires. execute resets the customer verification detail,
 * shows a processing prompt, and then starts the card transaction on the accessory's card
 * processing module. That module's listener sends the flow on to approval, decline, online
 * authorization, application selection, cancel, EMV error fallback or failure. Approval, decline,
 * cancel and failure copy the matching ICC data (TC or AAC) onto the transaction before it ends;
 * the online path copies ARQC data before startPayment. approve, notifyFailure and
 * completeSuccessfully are overridden so the card-removal prompt and removal detection run before
 * the base-class behavior.
 */
package io.mpos.workflow.nfc;

import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;

public class PaymentEmvChargeWorkflow extends PaymentWorkflow {

    public PaymentEmvChargeWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
    }

    @Override
    protected void execute() {
        // Entry point run by the base workflow. It first cancels the display module's pending
        // idle-screen timeout, so a later timeout cannot replace the prompts shown during the
        // payment.
        Log.t("PaymentEmvChargeWorkflow", "starting workflow: " + this);
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        runSecondaryChecks();
    }

    private void runSecondaryChecks() {
        AbstractPaymentAccessory accessory = transaction.getAccessory();

        // The state is set before the prompt is shown, so listeners see AWAITING_EXECUTION even if
        // the display call fails.
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        // The card transaction starts only after the PROCESSING_TRANSACTION prompt reports
        // success. A display failure ends the workflow with ERROR_TERMINAL_ERROR, and the card
        // processing module is never started.
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                startCardTransaction();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

        }, LocalizationPrompt.PROCESSING_TRANSACTION);

    }

    private void startCardTransaction() {
        PaymentAccessory accessory = transaction.getAccessory();
        // Stays null when the whitelist lookup throws MposRuntimeException, and startTransaction
        // then receives a null counter.
        Integer transactionCounter = null;
        try {
            transactionCounter = (getProvider().getResourceHandler().getWhitelistAccessoryForAccessory(accessory)).getTransactionCounter();
        } catch (MposRuntimeException ignored) { }
        // This listener is the hub of the workflow. Every card-side outcome of the transaction
        // arrives through one of its callbacks.
        accessory.getCardProcessingModule().startTransaction(transaction, new CardProcessingStartTransactionListener() {

            @Override
            public void approved(PaymentAccessory usedAccessory, DefaultTransaction transaction) {
                onApproved();
            }

            @Override
            public void declined(PaymentAccessory usedAccessory, DefaultTransaction transaction) {
                onDeclined();
            }

            @Override
            public void onlineAuthorization(PaymentAccessory usedAccessory, DefaultTransaction transaction) {
                Log.d("PaymentEmvChargeWorkflow", "going online");

                // Copies the ARQC data from the payment details onto the transaction before
                // startPayment is called.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataArqc(), transaction);

                // Uses the outer workflow's transaction explicitly, because inside this callback
                // the name transaction refers to the listener parameter.
                PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper
                        .getCustomerVerificationDetailed(PaymentEmvChargeWorkflow.this.transaction);
                ((DefaultPaymentDetails) PaymentEmvChargeWorkflow.this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);

                PaymentEmvChargeWorkflow.this.startPayment();
            }

            @Override
            public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction transaction) {
                // Answers the module with whether the processing options allow the card's scheme
                // for its source, for example chip versus contactless. Whenever the module then
                // calls identified, the card is reported as CARD_NOT_SUPPORTED.
                return ((DefaultProvider) transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer().isSchemeAllowed(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());
            }

            @Override
            public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
                notifyCardError(CardDetectionState.CARD_NOT_SUPPORTED);
            }

            @Override
            public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> applications) {
                selectApplication(applications);
            }

            @Override
            public void cancel(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                // The AAC data is applied before the switch, so it is recorded for every cancel
                // reason, including UNKNOWN.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);

                switch (cancelReason) {
                    case CARD_REMOVED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        break;
                    case USER_CANCELED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        break;
                    case UNKNOWN:
                        Log.w("PaymentEmvChargeWorkflow", "cancelReason == UNKNOWN");
                        // UNKNOWN has no specific status details code, so it falls back to the
                        // generic abort.
                        abortTransaction();
                        break;
                }
            }

            @Override
            public void emvError(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // Whether the workflow falls back or fails is decided by handleFallback from the
                // error type and fallback status the module reports.
                handleFallback(emvErrorType, fallbackStatus);
            }

            @Override
            public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
            }

            @Override
            public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation pinInformation, String[] lines) {
                // Forwards each PIN entry update to the accessory display. The lines argument is
                // not used here.
                PaymentWorkflowHelper.displayPinEntry(paymentAccessory, pinInformation);
            }

            @Override
            public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError error) {
                // Records the AAC data before failing, so the failed transaction still carries its
                // ICC data.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);

                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

        }, transactionCounter);

    }

    /**
     * Builds the selection prompt centered to the display's line width in the accessory's locale.
     * It moves the transaction to AWAITING_APPLICATION_SELECTION and asks the interaction module
     * to choose. The chosen application goes through confirmApplication; any selection failure
     * calls fail().
     */
    private void selectApplication(List<ApplicationInformation> applications) {
        String[] lines = LocalizationServer.getInstance().getCenteredLocalizationArray(transaction.getAccessory().getLocale(),
                transaction.getAccessory().getDisplayModule().getLineWidth(), LocalizationPrompt.APPLICATION_SELECTION);

        transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);

        transaction.getAccessory().getInteractionModule().requestApplicationSelection(applications, lines, new InteractionApplicationSelectionListener() {

            @Override
            public void success(Accessory accessory, List<ApplicationInformation> applications, ApplicationInformation application) {
                confirmApplication(application);
            }

            @Override
            public void failure(Accessory accessory, List<ApplicationInformation> applications, MposError error) {
                fail();
            }

        });
    }

    private void confirmApplication(final ApplicationInformation application) {
        // Shows PROCESSING_TRANSACTION again after the selection screen. The card module continues
        // with the application only once that prompt succeeds.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                continueWithApplication(application);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                fail();
            }

        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void continueWithApplication(ApplicationInformation application) {
        // Only failure is acted on here, through fail(); the success callback of this listener
        // takes no action.
        transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(transaction, application, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {

            @Override
            public void onOperationSuccess(PaymentAccessory accessory, DefaultTransaction transaction) {
            }

            @Override
            public void onOperationFailure(PaymentAccessory accessory, MposError mposError) {
                fail();
            }

        });
    }

    /**
     * The card approved, but the final result depends on the status. For example, status PENDING
     * applies the TC data, prompts with REMOVE_CARD and then runs startPostPayment. Any other
     * status, such as one already set to DECLINED, applies the AAC data and declines with
     * DECLINED_CARD_OR_TERMINAL_DECLINED.
     */
    private void onApproved() {
        Log.d("PaymentEmvChargeWorkflow", "Transaction approved online." + "Executing post payment workflow.");
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        if (transaction.getStatus() == TransactionStatus.PENDING) {
            PaymentWorkflowHelper.applyIccTags(wrapper.getDataTc(), transaction);
            completeAfterRemoval();
        } else {
            PaymentWorkflowHelper.applyIccTags(wrapper.getDataAac(), transaction);
            declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    private void onDeclined() {
        PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);

        // A decline caused by not reaching the host is reported as a failure with
        // ERROR_SERVER_UNAVAILABLE rather than as a card decline.
        if (transaction.isUnableToGoOnline()) {
            failWithCode(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE);
        } else {
            declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * Passes false, so the plain REMOVE_CARD prompt is used without a status code.
     * startPostPayment runs once the card is gone, or at once if no card is present.
     */
    private void completeAfterRemoval() {
        promptCardRemoval(false, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                startPostPayment();
            }

        });
    }

    /**
     * Both branches end in the listener: directly when there is no accessory or no card, otherwise
     * only after the prompt shows and removal is detected. withCardRemoval picks
     * REMOVE_CARD_WITH_STATUS, which is shown together with the current status details code. A
     * prompt failure is reported directly through the base-class notifyFailure.
     */
    void promptCardRemoval(boolean withCardRemoval, GenericOperationSuccessListener<Accessory, Void> listener) {
        if (transaction.getAccessory() != null && transaction.getAccessory().isCardPresent()) {
            // REMOVE_CARD_WITH_STATUS is used on the terminal paths (approve, notifyFailure,
            // completeSuccessfully). REMOVE_CARD is used only on the way into post-payment.
            LocalizationPrompt localizationPrompt = withCardRemoval ? LocalizationPrompt.REMOVE_CARD_WITH_STATUS : LocalizationPrompt.REMOVE_CARD;

            PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

                @Override
                public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                    awaitCardRemoval(listener);
                }

                @Override
                public void onOperationFailure(Accessory accessory, MposError mposError) {
                    // Calls the base implementation directly. Calling the overridden notifyFailure
                    // would run promptCardRemoval again and could loop on a display that keeps
                    // failing.
                    PaymentEmvChargeWorkflow.super.notifyFailure(mposError);
                }

            }, localizationPrompt, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
        } else {
            listener.onOperationSuccess(transaction.getAccessory(), null);
        }
    }

    void awaitCardRemoval(GenericOperationSuccessListener<Accessory, Void> listener) {
        // The state moves to POST_PAYMENT before the presence check, so it changes even when no
        // card is present.
        setState(PaymentWorkflowState.POST_PAYMENT);

        PaymentAccessory accessory = transaction.getAccessory();

        // Checks presence again because the card may have been pulled while the prompt was shown.
        // In that case the listener completes at once and no removal detection starts.
        if (transaction.getAccessory() == null || !accessory.isCardPresent()) {
            listener.onOperationSuccess(transaction.getAccessory(), null);
            return;
        }

        transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

        accessory.getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {

            @Override
            public void success(PaymentAccessory accessory) {
                listener.onOperationSuccess(accessory, null);
            }

            @Override
            public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                // Any cancel during removal detection ends the transaction as
                // ABORTED_MERCHANT_ABORTED, whatever cancelReason the module reports.
                abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
            }

            @Override
            public void failure(PaymentAccessory accessory, MposError mposError) {
                // Goes straight to the base notifyFailure for the same reason as the prompt
                // failure: the override would start another removal prompt.
                PaymentEmvChargeWorkflow.super.notifyFailure(mposError);
            }

        });
    }

    @Override
    protected void approve() {
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                PaymentEmvChargeWorkflow.super.approve();
            }

        });
    }

    @Override
    protected void notifyFailure(final MposError error) {
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                PaymentEmvChargeWorkflow.super.notifyFailure(error);
            }

        });
    }

    @Override
    protected void completeSuccessfully() {
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                PaymentEmvChargeWorkflow.super.completeSuccessfully();
            }

        });
    }

}
