/*
 * Runs a card-present EMV refund on the payment accessory as a chain of asynchronous callbacks.
 * After a processing prompt, it starts card processing and stops once the card is identified. It
 * then checks the card scheme against the processing options and runs a transaction step that
 * performs the refund. If that step succeeds, the shopper is prompted to remove the card, removal
 * is detected and a finalize step runs, and only that step's proceed callback approves. Each stage
 * starts the next from its success callback, while failures, cancellations and rejections end the
 * workflow through the fail, abort and decline helpers inherited from PaymentWorkflow.
 */
package io.mpos.workflow.nfc;

import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.payment.workflow.ExecuteTransactionWorkflow;
import io.mpos.payment.workflow.FinalizeFragment;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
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
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;

/**
 * Keeps no fields of its own: progress is carried by the shared transaction and by the inherited
 * state and currentStep members.
 */
public class EmvRefundWorkflow extends PaymentWorkflow {

    public EmvRefundWorkflow(DefaultProvider provider,
                             DefaultTransaction transaction) {
        super(provider, transaction);
    }

    /**
     * Entry point: cancels any pending idle-screen timeout on the display and resets detailed
     * customer verification to NONE before any card data arrives, then starts the prompt chain.
     */
    @Override
    protected void execute() {
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        runSecondaryChecks();
    }

    private void runSecondaryChecks() {
        // Card processing starts only after the PROCESSING_TRANSACTION prompt reports success; if
        // the display call fails, the workflow fails with ERROR_TERMINAL_ERROR and the card is
        // never read.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                startCardProcessing();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void startCardProcessing() {
        PaymentAccessory accessory = transaction.getAccessory();
        // The counter stays null when the whitelist lookup throws MposRuntimeException, and
        // startTransaction is then called with null instead of the workflow stopping.
        Integer transactionCounter = null;
        try {
            transactionCounter = getProvider().getResourceHandler().getWhitelistAccessoryForAccessory(accessory).getTransactionCounter();
        } catch (MposRuntimeException ignored) {
        }

        // Most handlers below use EmvRefundWorkflow.this.transaction, while cancel and failure use
        // the transaction passed in by the module.
        accessory.getCardProcessingModule().startTransaction(transaction, new CardProcessingStartTransactionListener() {

            @Override
            public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation, String[] dispatchedPinLocalizationIdentifiers) {
                PaymentWorkflowHelper.displayPinEntry(accessory, pinInformation);
            }

            @Override
            public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
                Log.t("PaymentEmvRefundWorkflow", "got identified callback, now evaluating card");
                // Copies the ARQC tag data onto the transaction so it is present before
                // evaluateCard and the refund step read the transaction.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(EmvRefundWorkflow.this.transaction.getPaymentDetails()).getDataArqc(), EmvRefundWorkflow.this.transaction);
                evaluateCard();
            }

            // stop after identification; the card is evaluated in identified()
            @Override
            public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction transaction) {
                return false;
            }

            @Override
            public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripe) {

            }

            @Override
            public void appSelection(final PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> applications) {
                selectApplication(applications);
            }

            // The approved, declined and onlineAuthorization outcomes each store their matching
            // tag set (TC, AAC or ARQC), but all three end in a decline with
            // DECLINED_CARD_OR_TERMINAL_DECLINED. In this class, approval is reached only through
            // the finalize step after the card is removed.
            @Override
            public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(EmvRefundWorkflow.this.transaction.getPaymentDetails()).getDataTc(), EmvRefundWorkflow.this.transaction);
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(EmvRefundWorkflow.this.transaction.getPaymentDetails()).getDataAac(), EmvRefundWorkflow.this.transaction);
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void onlineAuthorization(PaymentAccessory accessory, DefaultTransaction transaction) {
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(EmvRefundWorkflow.this.transaction.getPaymentDetails()).getDataArqc(), EmvRefundWorkflow.this.transaction);
                // Besides storing the ARQC tags, onlineAuthorization derives detailed customer
                // verification from the transaction and writes it into the payment details before
                // declining.
                PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(EmvRefundWorkflow.this.transaction);
                ((DefaultPaymentDetails) EmvRefundWorkflow.this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void emvError(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType type, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                handleFallback(type, fallbackStatus);
            }

            @Override
            public void cancel(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                // Stores the AAC tag set from the callback's transaction before choosing an abort
                // code for the reason given.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
                switch (cancelReason) {
                    case CARD_REMOVED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        break;
                    case USER_CANCELED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        break;
                    // UNKNOWN is logged and aborted without a specific status code; any other
                    // reason falls to the default branch, which makes no terminal call.
                    case UNKNOWN:
                        Log.w("PaymentEmvRefundWorkflow", "cancelReason == UNKNOWN");
                        abortTransaction();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError error) {
                // Any module failure stores the AAC tags and maps to ERROR_TERMINAL_ERROR,
                // whatever MposError is received.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

        }, transactionCounter);

    }

    /**
     * Decides whether the refund may go ahead by looking up the payment details' scheme and source
     * in the provider's processing options. If the options disallow that scheme for that source,
     * no refund step is created and notifyCardError reports CARD_NOT_SUPPORTED. On the allowed
     * path, verification is set to NONE again before executeRefund, which replaces any value set
     * by the card callbacks.
     */
    private void evaluateCard() {
        Log.d("PaymentEmvRefundWorkflow", "evaluateCard");
        ProcessingOptionsContainer processingOptionsContainer = ((DefaultProvider)transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer();
        final DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        if(processingOptionsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource())) {
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
            executeRefund();
        } else {
            notifyCardError(CardDetectionState.CARD_NOT_SUPPORTED);
        }
    }
    private void selectApplication(List<ApplicationInformation> applications) {
        // Centers the selection prompt for the accessory's locale and display line width before it
        // is sent with the application list.
        String[] selectionLoc = LocalizationServer.getInstance().getCenteredLocalizationArray(transaction.getAccessory().getLocale(), transaction.getAccessory().getDisplayModule().getLineWidth(), LocalizationPrompt.APPLICATION_SELECTION);
        // Application selection runs as three asynchronous steps: the shopper picks an
        // application, a processing prompt is shown, then the module continues with the chosen
        // application. A failure at any of these steps calls the generic fail() rather than a
        // specific status code.
        transaction.getAccessory().getInteractionModule().requestApplicationSelection(applications, selectionLoc, new InteractionApplicationSelectionListener() {
            @Override
            public void success(Accessory accessory, List<ApplicationInformation> applications, ApplicationInformation selectedApplication) {
                confirmApplicationSelection(selectedApplication);
            }

            @Override
            public void failure(Accessory accessory, List<ApplicationInformation> applications, MposError mposError) {
                fail();
            }
        });
    }

    private void confirmApplicationSelection(final ApplicationInformation application) {
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                continueWithApplication(application);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                fail();
            }

        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void continueWithApplication(ApplicationInformation selectedApplicationInformation) {
        // The success handler is empty, so this method does not itself move the workflow to a
        // later stage.
        transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(transaction, selectedApplicationInformation, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {
            @Override
            public void onOperationSuccess(PaymentAccessory accessory, DefaultTransaction updatedTransaction) {

            }

            @Override
            public void onOperationFailure(PaymentAccessory accessory, MposError error) {
                fail();
            }
        });
    }

    /**
     * Sets IN_PAYMENT before the refund step is built, and stores the step in currentStep before
     * starting it so the workflow holds the running step.
     */
    private void executeRefund() {
        setState(PaymentWorkflowState.IN_PAYMENT);
        currentStep = new ExecuteTransactionWorkflow(transaction, provider, this, new EmptyWorkflowCallback() {

            @Override
            public void onProceed() {
                // onProceed and onConfirmed both lead to the card-removal prompt.
                promptCardRemoval();
            }

            @Override
            public void onConfirmed() {
                promptCardRemoval();
            }

            @Override
            public void onRejected() {
                // A rejected refund step declines with DECLINED_CARD_OR_TERMINAL_DECLINED, the
                // same code used by the card-processing outcomes above.
                declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void onFailed(MposError reason) {
                // For onFailed and onError, the status code comes from statusDetailsFor with the
                // error and transaction, so it depends on the error received rather than being
                // fixed.
                failWithCode(statusDetailsFor(reason, transaction));
            }

            @Override
            public void onError(MposError mposError) {
                failWithCode(statusDetailsFor(mposError, transaction));
            }

            @Override
            public void onTransactionsUpdated(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {
            }
        });
        currentStep.start();
    }

    /**
     * Moves to POST_PAYMENT and publishes AWAITING_CARD_REMOVAL before any prompt is shown.
     */
    private void promptCardRemoval() {
        setState(PaymentWorkflowState.POST_PAYMENT);
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);
        // The remove-card prompt is built from the transaction's current status code and from
        // whether its type is a refund; removal detection starts only once the prompt succeeds,
        // and a display failure ends the workflow with ERROR_TERMINAL_ERROR.
        PaymentWorkflowHelper.displayStatusCode(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                waitForCardRemoval();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.REMOVE_CARD_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
    }

    /**
     * The card must leave the reader before finalization: finalizeRefund runs only from this
     * listener's success callback.
     */
    private void waitForCardRemoval() {
        setState(PaymentWorkflowState.POST_PAYMENT);
        transaction.getAccessory().getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {

            @Override
            public void success(PaymentAccessory accessory) {
                finalizeRefund();
            }

            @Override
            public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                // A cancel here maps to ABORTED_MERCHANT_ABORTED for any reason, unlike the
                // shopper codes chosen during card processing.
                abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
            }

            @Override
            public void failure(PaymentAccessory accessory, MposError error) {
                // A removal-detection failure maps to ERROR_TERMINAL_ERROR, whatever error is
                // reported.
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

        });
    }

    private void finalizeRefund() {
        // Sets POST_PAYMENT again, so the state is the same whichever way this method is reached;
        // the finalize step replaces the refund step in currentStep.
        setState(PaymentWorkflowState.POST_PAYMENT);
        // FinalizeFragment runs after the card is out. Only its proceed callback reaches
        // approve.
        currentStep = new FinalizeFragment(transaction, provider, this, new EmptyWorkflowCallback() {

            @Override
            public void onProceed() {
                approve();
            }

            // A rejected finalize step declines, and an error fails, both without setting a status
            // code here, unlike the earlier stages.
            @Override
            public void onRejected() {
                decline();
            }

            @Override
            public void onError(MposError mposError) {
                fail();
            }
        });
        currentStep.start();

    }

}
