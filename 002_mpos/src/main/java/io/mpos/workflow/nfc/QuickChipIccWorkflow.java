/*
 * Runs a chip card payment in which the card's request for online authorization is answered by
 * going online without returning a response to the card, and the card's later decline then
 * triggers a server-side execution of the transaction. Control moves through a chain of
 * asynchronous callbacks. execute shows a processing prompt and starts card processing, and the
 * card-processing listener routes each card outcome to decline, abort, failure, application
 * selection, PIN display or the online steps. After server execution, the execute route and
 * transaction status choose between signature, identification, finalization and approval, and each
 * step is stored in the inherited currentStep before it is started. The shared transaction carries
 * the unable-to-go-online flag, ICC tag data and statuses between steps. approve, notifyFailure
 * and completeSuccessfully first wait for the card to leave the reader.
 */
package io.mpos.workflow.nfc;

import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.payment.callbacks.BooleanCallback;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.cardprocessing.CardRemovalDetector;
import io.mpos.payment.workflow.ExecuteTransactionWorkflow;
import io.mpos.payment.workflow.FinalizeFragment;
import io.mpos.payment.workflow.IdentificationFragment;
import io.mpos.payment.workflow.OnlineAuthorizationWorkflow;
import io.mpos.payment.workflow.SignatureFragment;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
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
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;

public class QuickChipIccWorkflow extends PaymentWorkflow {

    /**
     * Created once per workflow for the accessory the transaction holds at construction;
     * confirmCardRemoved uses it to learn when the card has left the reader.
     */
    private CardRemovalDetector cardRemovalHandler;

    public QuickChipIccWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);

        cardRemovalHandler = new CardRemovalDetector(transaction.getAccessory());
    }

    @Override
    protected void execute() {
        Log.t("QuickChipICCWorkflow", "starting workflow: " + this);

        // Cancels any pending return to the idle screen so it cannot replace the prompts this
        // workflow shows.
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        // Customer verification has just been reset to NONE and is only replaced in
        // onlineAuthorization, so a transaction that never reaches that callback keeps NONE.
        beginExecution();
    }

    /**
     * The card is only engaged after the processing prompt has been displayed; if the display
     * fails, the workflow fails with a terminal error and card processing never starts.
     */
    private void beginExecution() {
        AbstractPaymentAccessory accessory = this.transaction.getAccessory();

        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt result) {

                startCardProcessing();

            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void startCardProcessing() {

        PaymentAccessory accessory = transaction.getAccessory();

        // Stays null when the whitelist lookup throws MposRuntimeException; the exception is
        // swallowed so the payment still starts, and null is then passed to startTransaction.
        Integer forceTransactionCounter = null;

        try {
            forceTransactionCounter = getProvider().getResourceHandler().getWhitelistAccessoryForAccessory(accessory).getTransactionCounter();
        } catch (MposRuntimeException e) { }

        // Every card outcome arrives through this listener, and most branches copy the matching
        // ICC data set (AAC, TC or ARQC) into the transaction before ending or continuing the
        // workflow.
        accessory.getCardProcessingModule().startTransaction(transaction, new CardProcessingStartTransactionListener() {
            @Override
            public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
                // Reaching identification in this workflow is reported to the shopper as an
                // unsupported card.
                notifyCardError(CardDetectionState.CARD_NOT_SUPPORTED);
            }

            @Override
            public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError mposError) {

                // AAC tag data is stored even on failure, so the transaction keeps the card's data
                // before it fails with a terminal error.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);

                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
                // An offline approval is not accepted: the TC tags are stored for the record and
                // the workflow fails with ERROR_APPROVED_OFFLINE instead of approving.
                Log.d("QuickChipICCWorkflow", "Transaction falsely approved offline. Voiding transaction");

                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper(QuickChipIccWorkflow.this.transaction.getPaymentDetails()).getDataTc(), QuickChipIccWorkflow.this.transaction);

                QuickChipIccWorkflow.this.failWithCode(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE);
            }

            @Override
            public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
                Log.d("QuickChipICCWorkflow", "Terminal declined");

                // goOnline(false), called from onlineAuthorization, sets this flag to true, so a
                // decline that arrives after it leads to server execution instead of ending the
                // payment.
                if (QuickChipIccWorkflow.this.transaction.isUnableToGoOnline()) {
                    promptAfterCardRemoval();

                    // Server execution does not wait for the card to be removed;
                    // promptAfterCardRemoval only updates the display once removal has completed
                    // or no card is present.
                    processOnline();
                } else {
                    // Without the flag the decline is the card's final answer, so the AAC data is
                    // stored and the transaction declined.
                    PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), QuickChipIccWorkflow.this.transaction);

                    decline();
                }
            }

            @Override
            public void cancel(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {

                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);

                // Each reason maps to its own abort status; AAC data is stored first so every
                // aborted transaction keeps it.
                switch (cancelReason) {
                    case USER_CANCELED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        return;
                    case CARD_REMOVED:
                        abortWithCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        return;
                    case UNKNOWN:
                        Log.w("QuickChipICCWorkflow", "cancelReason == UNKNOWN");
                        // UNKNOWN is logged as a warning and aborted without a specific status
                        // code.
                        abortTransaction();
                }
            }

            @Override
            public void onlineAuthorization(PaymentAccessory accessory, DefaultTransaction transaction) {
                Log.d("QuickChipICCWorkflow", "Going online");

                // The ARQC data is stored first so the transaction holds it when the online step
                // starts.
                PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataArqc(), transaction);

                // Replaces the NONE set in execute with the verification that the helper derives
                // from the transaction at this point.
                PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(QuickChipIccWorkflow.this.transaction);
                ((DefaultPaymentDetails) QuickChipIccWorkflow.this.transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);

                // Passing false stores unableToGoOnline as true, which is what later makes the
                // declined callback go on to processOnline.
                goOnline(false);
            }

            @Override
            public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction transaction) {
                // Returning false stops the card flow for a scheme and source combination the
                // provider's processing options do not allow.
                return ((DefaultProvider) transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer().isSchemeAllowed(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());
            }

            @Override
            public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation, String[] prompts) {
                // Only the PIN information is shown on the accessory; the prompts passed by the
                // card module are not used here.
                PaymentWorkflowHelper.displayPinEntry(accessory, pinInformation);
            }

            @Override
            public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> applications) {
                QuickChipIccWorkflow.this.selectApplication(applications);
            }

            @Override
            public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType type, MagstripeInformation magstripeInformation) {
            }

            @Override
            public void emvError(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType error, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // Whether a fallback is possible is left to the inherited handleFallback, based on
                // the error type and the card module's fallback status.
                QuickChipIccWorkflow.this.handleFallback(error, fallbackStatus);
            }
        }, forceTransactionCounter);
    }

    /**
     * Stores the inverse of the argument: goOnline(false) leaves unableToGoOnline true, and
     * goOnline(true) leaves it false. onFinished does nothing, so a successful online step leaves
     * further progress to other callbacks, and only an error ends the workflow with a terminal
     * error.
     */
    protected void goOnline(boolean returnArpcAfterGoingOnline) {
        this.transaction.setUnableToGoOnline(!returnArpcAfterGoingOnline);

        currentStep = new OnlineAuthorizationWorkflow(this.transaction, returnArpcAfterGoingOnline, this.provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onError(MposError mposError) {
                QuickChipIccWorkflow.this.failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        });

        currentStep.start();
    }

    /**
     * Uses the plain REMOVE_CARD prompt, and once the card is removed or absent shows the prompt
     * for the transaction state at that moment. If the server step has by then reached signature
     * or identification, the shopper sees that request; otherwise the processing prompt.
     */
    private void promptAfterCardRemoval() {
        awaitCardRemoval(false, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                if (QuickChipIccWorkflow.this.transaction.getState() == TransactionState.AWAITING_SIGNATURE) {
                    QuickChipIccWorkflow.this.showPrompt(LocalizationPrompt.PROVIDE_SIGNATURE);
                } else if (QuickChipIccWorkflow.this.transaction.getState() == TransactionState.AWAITING_IDENTIFICATION) {
                    QuickChipIccWorkflow.this.showPrompt(LocalizationPrompt.PROVIDE_IDENTIFICATION);
                } else {
                    QuickChipIccWorkflow.this.showPrompt(LocalizationPrompt.PROCESSING_TRANSACTION);
                }
            }
        });
    }

    /**
     * Display results are ignored, so a failed prompt does not change the transaction or the
     * workflow.
     */
    private void showPrompt(LocalizationPrompt prompt) {
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt result) {
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {

            }
        }, prompt);
    }

    /**
     * onProceed and onConfirmed both lead to the same approval path; a rejection declines with AAC
     * data, onFailed maps to ERROR_SERVER_UNAVAILABLE, and onError derives status details from the
     * error.
     */
    private void processOnline() {
        Log.d("QuickChipICCWorkflow", "Going online");

        this.setState(PaymentWorkflowState.IN_PAYMENT);

        this.currentStep = new ExecuteTransactionWorkflow(this.transaction, this.provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onProceed() {
                QuickChipIccWorkflow.this.onApprovedOnline();
            }

            @Override
            public void onConfirmed() {
                QuickChipIccWorkflow.this.onApprovedOnline();
            }

            @Override
            public void onRejected() {
                QuickChipIccWorkflow.this.declineTransaction();
            }

            @Override
            public void onFailed(MposError mposError) {
                QuickChipIccWorkflow.this.failWithCode(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE);
            }

            // Transaction replacement reported by the server step takes no action here.
            @Override
            public void onTransactionsUpdated(DefaultTransaction originalTransaction, DefaultTransaction updatedTransaction) { }

            @Override
            public void onError(MposError mposError) {
                QuickChipIccWorkflow.this.failWithCode(statusDetailsFor(mposError, QuickChipIccWorkflow.this.transaction));
            }
        });

        this.currentStep.start();
    }

    /**
     * The execute route decides which statuses count as approval, as the two route methods below
     * show.
     */
    private void onApprovedOnline() {
        Log.d("QuickChipICCWorkflow", "Transaction approved online.");

        if (transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
            approvedExternalRoute();
        } else {
            approvedInternalRoute();
        }
    }

    /**
     * On the external route only PENDING continues, to cardholder verification; any other status,
     * including APPROVED, is declined here.
     */
    private void approvedExternalRoute() {
        Log.d("QuickChipICCWorkflow", "Transaction approved online - Route external");

        if (this.transaction.getStatus() == TransactionStatus.PENDING) {
            this.verifySignature();
        } else {
            this.declineTransaction();
        }
    }

    /**
     * On the internal route PENDING still goes through verification, APPROVED completes without
     * signature or identification, and every other status declines.
     */
    private void approvedInternalRoute() {
        Log.d("QuickChipICCWorkflow", "Transaction approved online - Route internal");

        if (this.transaction.getStatus() == TransactionStatus.PENDING) {
            verifySignature();
        } else if (this.transaction.getStatus() == TransactionStatus.APPROVED) {
            completeApprovedPayment();
        } else {
            declineTransaction();
        }
    }

    /**
     * Stores the AAC data before declining, matching the card's own decline branch.
     */
    private void declineTransaction() {
        PaymentWorkflowHelper.applyIccTags(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);

        declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
    }

    /**
     * approve is this class's override, so the approval waits for card removal while showing the
     * status.
     */
    private void completeApprovedPayment() {
        this.setState(PaymentWorkflowState.POST_PAYMENT);

        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        approve();
    }

    /**
     * The signature is handled first, then identification. A refused signature aborts as a
     * merchant abort, and a fragment error declines the transaction.
     */
    private void verifySignature() {
        this.setState(PaymentWorkflowState.POST_PAYMENT);

        this.selectCvmMethod();

        if (!PaymentWorkflowHelper.isSignatureRequired(this.transaction)) {
            this.verifyPinIfRequired();
        } else {
            this.currentStep = new SignatureFragment(this.transaction, this.provider, this, new BooleanCallback() {
                @Override
                public void onVerificationResult(boolean verified) {
                    if (verified) {
                        Log.d("QuickChipICCWorkflow", "signature verified, we continue now");

                        verifyPinIfRequired();
                    } else {
                        Log.d("QuickChipICCWorkflow", "signature was NOT verified, aborting now");

                        // The error is set before aborting so the transaction carries a
                        // TRANSACTION_ABORTED error along with the abort status.
                        QuickChipIccWorkflow.this.transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));

                        QuickChipIccWorkflow.this.abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                    }
                }
            }, new EmptyWorkflowCallback() {
                @Override
                public void onError(MposError error) {
                    QuickChipIccWorkflow.this.decline();
                }
            });

            this.currentStep.start();
        }
    }

    /**
     * Starts a fragment only when the transaction requires customer identification; otherwise
     * completePostPayment runs directly. A verified result goes on to runSecondaryChecks, a failed
     * one declines with DECLINED_CARD_OR_TERMINAL_DECLINED, and a fragment error declines through
     * decline().
     */
    private void verifyPinIfRequired() {
        this.setState(PaymentWorkflowState.POST_PAYMENT);

        if (!this.transaction.isCustomerIdentificationRequired()) {
            this.completePostPayment();
        } else {
            this.currentStep = new IdentificationFragment(this.transaction, this.provider, this, new BooleanCallback() {
                @Override
                public void onVerificationResult(boolean verified) {
                    if (verified) {
                        runSecondaryChecks();
                    } else {
                        declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    }
                }
            }, new EmptyWorkflowCallback() {
                @Override
                public void onError(MposError error) {
                    QuickChipIccWorkflow.this.decline();
                }
            });

            this.currentStep.start();
        }
    }

    /**
     * onProceed calls this class's approve, so approval waits for card removal; a rejection
     * reports whatever error the transaction already holds, and an error fails with status details
     * derived from it.
     */
    protected void runSecondaryChecks() {
        this.setState(PaymentWorkflowState.POST_PAYMENT);

        this.currentStep = new FinalizeFragment(this.transaction, this.provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onProceed() {
                QuickChipIccWorkflow.this.approve();
            }

            @Override
            public void onError(MposError error) {
                QuickChipIccWorkflow.this.failWithCode(QuickChipIccWorkflow.this.statusDetailsFor(error, QuickChipIccWorkflow.this.transaction));
            }

            @Override
            public void onRejected() {
                QuickChipIccWorkflow.this.notifyFailure(QuickChipIccWorkflow.this.transaction.getError());
            }
        });

        this.currentStep.start();
    }

    private void selectApplication(List<ApplicationInformation> applications) {
        // The prompt is split into centered lines for the accessory's locale and display line
        // width before selection is requested.
        String[] applicationSelectionMessage = LocalizationServer.getInstance().getCenteredLocalizationArray(transaction.getAccessory().getLocale(), transaction.getAccessory().getDisplayModule().getLineWidth(), LocalizationPrompt.APPLICATION_SELECTION);

        transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);

        transaction.getAccessory().getInteractionModule().requestApplicationSelection(applications, applicationSelectionMessage, new InteractionApplicationSelectionListener() {
            @Override
            public void success(Accessory accessory, List<ApplicationInformation> applicationInformationList, ApplicationInformation applicationInformation) {
                QuickChipIccWorkflow.this.confirmApplication(applicationInformation);
            }

            @Override
            public void failure(Accessory accessory, List<ApplicationInformation> applicationInformationList, MposError error) {
                QuickChipIccWorkflow.this.fail();
            }
        });
    }

    /**
     * The processing prompt is shown before the chosen application is handed back to the card, and
     * a display failure fails the workflow without continuing.
     */
    private void confirmApplication(final ApplicationInformation applicationInformation) {
        PaymentWorkflowHelper.displayPrompt(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt result) {
                QuickChipIccWorkflow.this.continueWithApplication(applicationInformation);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                QuickChipIccWorkflow.this.fail();
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Success needs no action in this method; only a failure ends the workflow here.
     */
    private void continueWithApplication(ApplicationInformation applicationInformation) {
        transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(transaction, applicationInformation, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {
            @Override
            public void onOperationSuccess(PaymentAccessory accessory, DefaultTransaction result) {
            }

            @Override
            public void onOperationFailure(PaymentAccessory accessory, MposError mposError) {
                QuickChipIccWorkflow.this.fail();
            }
        });
    }

    // Asks the shopper to remove the card (if one is present) before handing over to the listener.
    private void awaitCardRemoval(boolean showStatus, final GenericOperationSuccessListener<Accessory, Void> listener) {
        // With no accessory or no card present, the listener is called at once with a null result,
        // without changing state or showing a prompt.
        if (this.transaction.getAccessory() == null || !this.transaction.getAccessory().isCardPresent()) {
            listener.onOperationSuccess(this.transaction.getAccessory(), null);
            return;
        }

        // For example, showStatus true selects REMOVE_CARD_WITH_STATUS, which is shown with the
        // transaction's status code and refund flag; false selects plain REMOVE_CARD.
        LocalizationPrompt prompt = showStatus ? LocalizationPrompt.REMOVE_CARD_WITH_STATUS : LocalizationPrompt.REMOVE_CARD;

        this.transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

        PaymentWorkflowHelper.displayStatusCode(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt result) {
                confirmCardRemoved(listener);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                // super.notifyFailure skips this class's override, which would otherwise start
                // another card-removal wait.
                QuickChipIccWorkflow.super.notifyFailure(mposError);
            }
        }, prompt, this.transaction.getStatusDetails().getCode(), this.transaction.getType().isRefund());
    }

    /**
     * Only a successful removal passes control to the listener; a failure is reported through the
     * base notifyFailure to avoid another removal wait.
     */
    private void confirmCardRemoved(final GenericOperationSuccessListener<Accessory, Void> listener) {
        this.cardRemovalHandler.waitForCardRemoval(new GenericOperationSuccessCancelFailureListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                listener.onOperationSuccess(accessory, null);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                QuickChipIccWorkflow.super.notifyFailure(mposError);
            }

            @Override
            public void onOperationCancel(Accessory accessory) {
            }
        }, true);
    }

    /**
     * Defers the base approval until the card is removed or absent, showing the status with the
     * removal prompt.
     */
    @Override
    protected void approve() {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                QuickChipIccWorkflow.super.approve();
            }
        });
    }

    /**
     * Defers the base failure notification until the card is removed or absent, so the shopper
     * sees the status first.
     */
    @Override
    protected void notifyFailure(MposError error) {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                QuickChipIccWorkflow.super.notifyFailure(error);
            }
        });
    }

    /**
     * Defers the base successful completion until the card is removed or absent, with the status
     * shown.
     */
    @Override
    protected void completeSuccessfully() {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                QuickChipIccWorkflow.super.completeSuccessfully();
            }
        });
    }
}
