/*
 * Runs a QuickChip chip-card charge as a chain of asynchronous callbacks. A processing prompt is
 * shown, then the card processing module of the transaction's accessory runs the EMV transaction,
 * and its listener routes each terminal outcome to voiding, erroring, fallback or online
 * execution. After an online approval the workflow ends; a pending online result continues through
 * signature, customer identification and backend finalization, each run as a fragment that is
 * stored in workflowFragment and started right after it is built. Each step moves on only from the
 * callback of the step before it, so the listeners fix the order. The success, failure and
 * abort-success exits are overridden to wait for card removal and show a completion status before
 * handing over to the parent class.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.core.TransactionService;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.transactions.callbacks.VerificationListener;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.transactions.workflow.FinalizeTransactionFragment;
import io.mpos.payment.workflow.request.RequestIdentificationFragment;
import io.mpos.payment.workflow.request.TransactionLookup;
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
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;
import java.util.Locale;

/**
 * QuickChip ICC payment process. This workflow works the following way:
 * <p/>
 * <pre>
 * 1. show the processing prompt and pass the transaction to the payment accessory <i>{@link #startProcessing()}</i>
 * 2. if the terminal declined while unable to go online, execute the transaction online <i>{@link #goOnline()}</i>
 * 3. for a pending result request a signature if required <i>{@link #requestSignature()}</i>
 * 4. request the customer identification if required <i>{@link #runIdentification()}</i>
 * 5. finalize the transaction <i>{@link #runCompletion()}</i>
 * </pre>
 */
public class PaymentQuickChipIccChargeWorkflow extends PaymentWorkflow {

    /**
     * Payment accessory taken from the transaction at construction; every prompt, card processing
     * call and card-presence check in this workflow goes through it.
     */
    private AbstractPaymentAccessory accessory;
    /**
     * Lookup helper built once from the transaction service and handed to both the online
     * execution fragment and the finalize fragment, so both steps share this one instance.
     */
    private TransactionLookup workflowHelper;


    /**
     * Only the parent keeps the services; this class stores the transaction's accessory and builds
     * its own lookup helper, so the transaction must already carry its accessory when the workflow
     * is created, since later steps dereference it.
     */
    public PaymentQuickChipIccChargeWorkflow(TransactionService transactionService,
                                             Configuration configuration,
                                             Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory workflowFragmentFactory,
                                             AbstractImageHelper abstractImageHelper) {

        super(transactionService, configuration, locale, transaction, workflowFragmentFactory, abstractImageHelper);
        this.accessory = transaction.getAccessory();
        workflowHelper = new TransactionLookup(transactionService);
    }

    // --------------------------------------------------------------------------------------------------------------------
    // actual workflow
    // --------------------------------------------------------------------------------------------------------------------

    @Override
    protected void internalStart() {
        // Entry point from the parent workflow. It logs the start and stops the display from
        // falling back to its idle screen on timeout. It then resets the detailed customer
        // verification to NONE, so that the value only changes when the online authorization
        // callback computes one, and only then begins step 1.
        Log.t(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "starting workflow: " + this);
        accessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        startProcessing();
    }

    /**
     * <b>step 1 - start the interaction</b><br>
     * show prompt {@link LocalizationPrompt#PROCESSING_TRANSACTION} on the accessory and then start the ICC transaction
     */
    private void startProcessing() {

        // The state change to AWAITING_EXECUTION is reported before the prompt is shown, so it is
        // visible even when the prompt fails and the transaction errors.
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        // The card processing starts only from the prompt's success callback; a display failure
        // ends the transaction as ERROR_TERMINAL_ERROR with the display's error attached.
        PaymentWorkflowHelper.showPromptWithType(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                // if this fails the transaction errors
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {

                startIccTransaction();

            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());

    }

    /**
     * <b>step 2 - start ICC transaction</b><br>
     * starts the transaction on the card processing module of the accessory
     */
    private void startIccTransaction() {
        // The whitelist transaction counter is optional: it stays null when the accessory has no
        // whitelist accessory, and that null is passed through to startTransaction.
        Integer counter = null;
        WhitelistAccessory whitelistAccessory = accessory.getWhitelistAccessory();
        if (whitelistAccessory != null) {
            counter = whitelistAccessory.getTransactionCounter();
        }

        // Opens a profiler measurement for on-device processing. The outcome callbacks close it
        // with a label such as "approved", "declined" or "online auth" before acting, while
        // pinUpdate, continueAfterIdentification, dccSelection and the two application selection
        // callbacks leave it open.
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());
        // Passes the transaction, the PIN bypass setting and the AID evaluator to the card module;
        // the anonymous listener below receives the terminal's outcome and decides the next step.
        accessory.getCardProcessingModule().startTransaction(transaction, pinBypassAllowed(), getAidEvaluator(), new CardProcessingStartTransactionListener() {
            @Override
            public void approved(PaymentAccessory paymentAccessory, DefaultTransaction t) {
                // An offline approval is not accepted as a result here: the TC data is still
                // written into the receipt details, then the transaction errors with
                // ERROR_APPROVED_OFFLINE.
                Log.d(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "Transaction falsely approved offline. Voiding transaction");
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                PaymentWorkflowHelper.fillReceiptDetails(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataTc(), transaction);
                errorTransaction(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Transaction was incorrectly approved online"));
            }

            @Override
            public void declined(PaymentAccessory paymentAccessory, DefaultTransaction t) {
                // A terminal decline has two meanings. If the transaction reports it was unable to
                // go online, it is sent for online execution in goOnline. Otherwise the AAC from
                // the module's transaction t fills the receipt and the transaction is voided with
                // DECLINED_CARD_OR_TERMINAL_DECLINED_1ST_GEN_AC.
                Log.d(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "Terminal declined");
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "declined");
                if (transaction.isUnableToGoOnline()) {
                    goOnline();
                } else {
                    byte[] dataAac = new PaymentDetailsIccWrapper((DefaultPaymentDetails) t.getPaymentDetails()).getDataAac();
                    PaymentWorkflowHelper.fillReceiptDetails(dataAac, transaction);
                    voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED_1ST_GEN_AC);
                }
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, DefaultTransaction t, MposError error) {

                // Closes the measurement with the failing transaction and writes its AAC to the
                // receipt, then picks the status code: ERROR_TERMINAL_BATTERY_LOW only when the
                // error type is ACCESSORY_BATTERY_LOW, ERROR_TERMINAL_ERROR for any other error.
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", t);

                byte[] dataAac = new PaymentDetailsIccWrapper((DefaultPaymentDetails) t.getPaymentDetails()).getDataAac();
                PaymentWorkflowHelper.fillReceiptDetails(dataAac, t);
                TransactionStatusDetailsCodes code = TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;
                if (error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
                    code = TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW;
                }
                errorTransaction(code, error);
            }

            @Override
            public void identified(PaymentAccessory accessory, DefaultTransaction t) {
                // Reaching identified ends the workflow through returnFallback with
                // CARD_NOT_SUPPORTED.
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "card not supported");
                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            }

            @Override
            public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction t) {
                // The terminal asked for online authorization; the ARQC from t goes into the
                // receipt details before the verification result is recorded.
                Log.d(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "Terminal requires online authorization");
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "online auth");
                PaymentWorkflowHelper.fillReceiptDetails(new PaymentDetailsIccWrapper((DefaultPaymentDetails) t.getPaymentDetails()).getDataArqc(), t);
                // Derives the detailed CVM from the transaction, stores it on the payment details,
                // and adds the bypassed verification methods reported on the module's transaction
                // t, so the verification result is recorded before the terminal continues.
                PaymentDetailsCustomerVerificationDetailed cvm = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(transaction);
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(cvm);
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).addBypassedVerificationMethods(((DefaultPaymentDetails) t.getPaymentDetails()).getBypassedVerificationMethods());

                Log.d(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "Starting QuickChip workflow by reporting unable to go online");
                // Continues on the accessory with false. When the terminal then declines a
                // transaction flagged as unable to go online, declined() above sends it to
                // goOnline.
                step3_2_executeOnAccessory(false);
            }

            @Override
            public void cancel(PaymentAccessory accessory, DefaultTransaction t, AbstractCardProcessingModule.CancelReason cancelReason) {
                // A cancel still records the AAC on the receipt before the inherited
                // handleCancelReason decides the result from the reason.
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                byte[] dataAac = new PaymentDetailsIccWrapper((DefaultPaymentDetails) t.getPaymentDetails()).getDataAac();
                PaymentWorkflowHelper.fillReceiptDetails(dataAac, t);
                handleCancelReason(cancelReason);
            }

            @Override
            public void emvError(PaymentAccessory paymentAccessory, DefaultTransaction t, AbstractCardProcessingModule.EmvErrorType type, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {

                // The measurement text is derived from the EMV error type and fallback status, and
                // both are then handed to handleEmvError, which chooses the result.
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), ProcessingOnDeviceMeasurement.informationFromEmvError(t, type, fallbackStatus));
                handleEmvError(type, fallbackStatus);
            }

            @Override
            public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction t, PinInformation information, String[] promptKeys) {
                // PIN entry progress is only forwarded to the accessory; the prompt keys are not
                // used.
                PaymentWorkflowHelper.postPinInformationUpdate(paymentAccessory, information);
            }

            @Override
            public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction transaction) {
                // Whether the card module keeps going after identifying the card is decided by the
                // configured processing options for the card's scheme and source.
                return getConfiguration().getProcessingOptionsContainer().shouldContinueAfterIdentification(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());
            }

            @Override
            public boolean dccSelection(PaymentAccessory accessory, DefaultTransaction transaction) {
                // DCC handling is started and true is returned to the module without any
                // condition.
                handleIccWorkflowDccRequestAndContinue();
                return true;
            }

            @Override
            public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation, boolean cancel) {
                // Only closes the measurement; no other step is started from here.
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "alternative card");
            }
            
            @Override
            public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> applicationInformationList) {
                // When the module asks for an application choice, the list goes to
                // selectApplication, which later resumes the module through
                // continueWithApplication.
                selectApplication(applicationInformationList);
            }

            @Override
            public void manualApplicationSelection(PaymentAccessory accessory, DefaultTransaction transaction) {

            }

        }, counter);
    }

    /**
     * Executes the transaction online after a terminal decline flagged as unable to go online. The
     * workflow state moves to IN_PAYMENT and an ExecuteTransactionFragment, using the shared
     * lookup helper, reports back through the adapter below.
     */
    private void goOnline() {
        Log.d(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "Going online");
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);

        // Approved and pending both go to handleOnlineResult, which re-reads the transaction
        // status instead of relying on which callback fired. A decline voids through
        // declineTransaction, a general failure errors with the given error, and an unreachable
        // server errors with ERROR_SERVER_UNAVAILABLE.
        workflowFragment = new ExecuteTransactionFragment(transaction, this, workflowHelper, new TransactionResultAdapter() {

            @Override
            public void approved() {
                handleOnlineResult();
            }

            @Override
            public void decline() {
                declineTransaction();
            }

            @Override
            public void pending() {
                handleOnlineResult();
            }

            @Override
            public void replaced(DefaultTransaction old, DefaultTransaction newTransaction) {

            }

            @Override
            public void failure(MposError error) {
                errorTransaction(error);
            }

            @Override
            public void unableToGoOnline(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, error);
            }

        });
        workflowFragment.start();
    }

    /**
     * Routes on the status the server left on the transaction: PENDING goes on to signature,
     * identification and finalization; APPROVED or ACCEPTED ends the workflow at once through
     * approveTransaction; any other status is voided as a decline.
     */
    private void handleOnlineResult() {
        if (transaction.getStatus() == TransactionStatus.PENDING) {
            requestSignature();
        } else if (transaction.getStatus() == TransactionStatus.APPROVED || (transaction.getStatus() == TransactionStatus.ACCEPTED)) {
            approveTransaction();
        } else {
            declineTransaction();
        }
    }

    /**
     * Writes the AAC from the transaction's payment details into the receipt and then voids
     * without a specific status details code, unlike the terminal decline path.
     */
    private void declineTransaction() {
        byte[] dataAac = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac();
        PaymentWorkflowHelper.fillReceiptDetails(dataAac, transaction);
        voidTransaction();
    }

    /**
     * Moves to POST_PAYMENT and AWAITING_COMPLETION, then uses the overridden returnSuccess, so
     * the card removal prompt and completion status still run before the parent is told.
     */
    private void approveTransaction() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        returnSuccess();
    }

    /**
     * <b>step 3 - request signature</b><br>
     * requests the signature via the signature fragment if the CVM requires it
     */
    private void requestSignature() {
        // The server-based CVM requirement is applied before the check below, so requiresSignature
        // reads the detailed CVM after that adjustment.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        applyServerBasedCvmRequirement();

        // When no signature is required the step goes straight to runIdentification; the return
        // keeps the signature fragment from being built.
        if (!getCVMDetailed().requiresSignature()) {
            // did not require signature so we go to next step
            runIdentification();
            return;
        }

        // The signature fragment reports through two listeners: the verification listener
        // continues to identification or aborts as merchant aborted, while the result adapter only
        // handles failure, storing the error on the transaction before errorTransaction.
        workflowFragment = fragmentFactory.createSignatureFragment(transaction, this, abstractImageHelper, new VerificationListener() {

            @Override
            public void success(boolean verified) {
                if (verified) {
                    Log.d(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "signature verified, we continue now");
                    runIdentification();
                } else {
                    Log.d(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "signature was NOT verified, aborting now");
                    transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                }
            }
        }, new TransactionResultAdapter() {
            @Override
            public void failure(MposError error) {
                transaction.setError(error);
                errorTransaction();
            }
        });
        workflowFragment.start();
    }

    /**
     * <b>step 4 - run customer identification</b><br>
     * requests the identification of the customer via {@link RequestIdentificationFragment} if required
     */
    private void runIdentification() {
        // When no identification is needed the workflow goes to step6_finalize. Otherwise a
        // verified identification goes to runCompletion and a rejected one aborts as merchant
        // aborted, in the same way as the signature step.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        // check if we actually need to request identification here
        if (!PaymentWorkflowHelper.requiresCustomerIdentification(transaction)) {
            // skip and finalize
            step6_finalize();
            return;
        }

        workflowFragment = new RequestIdentificationFragment(transaction, this, new VerificationListener() {
            @Override
            public void success(boolean verified) {
                if (verified) {
                    runCompletion();
                } else {
                    Log.d(PaymentQuickChipIccChargeWorkflow.class.getSimpleName(), "identification was NOT verified, aborting now");
                    transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant during identification stage"));
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                }
            }
        }, new TransactionResultAdapter() {
            @Override
            public void failure(MposError error) {
                transaction.setError(error);
                errorTransaction();
            }
        });

        workflowFragment.start();
    }


    /**
     * <b>step 5 - finalize transaction</b><br>
     * finalize the transaction with the backend via {@link FinalizeTransactionFragment}
     */
    protected void runCompletion() {
        // Finalizes with the backend using the same lookup helper as goOnline. Approval ends in
        // returnSuccess, a decline returns failure with the error already stored on the
        // transaction, and a fragment failure errors with the reported error.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        workflowFragment = new FinalizeTransactionFragment(transaction, this, workflowHelper, new TransactionResultAdapter() {

            @Override
            public void approved() {
                returnSuccess();
            }

            @Override
            public void decline() {
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(error);
            }
        });
        workflowFragment.start();
    }


    /**
     * Builds the centered localized application selection prompt from the transaction, reports
     * AWAITING_APPLICATION_SELECTION, and asks the interaction module to let the user pick; a
     * failure errors the transaction without passing on the module's error.
     */
    private void selectApplication(List<ApplicationInformation> applications) {
        LocalizationPromptParameters parameters = LocalizationPromptParameters.createFromTransaction(transaction, LocalizationPrompt.APPLICATION_SELECTION).build();
        String[] localizedStrings = LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);

        transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);

        accessory.getInteractionModule().requestApplicationSelection(applications, localizedStrings, new InteractionApplicationSelectionListener() {

            @Override
            public void success(Accessory accessory, List<ApplicationInformation> applications, final ApplicationInformation selectedApplication) {
                confirmApplicationSelection(selectedApplication);
            }

            @Override
            public void failure(Accessory accessory, List<ApplicationInformation> applications, MposError mse) {
                errorTransaction();
            }
        });

    }

    /**
     * The processing prompt is displayed again before the module continues, so the chosen
     * application is passed on only after the display has switched back; a display failure errors
     * the transaction.
     */
    private void confirmApplicationSelection(final ApplicationInformation applicationInformation) {
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                // if this fails the transaction errors
                errorTransaction();
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                continueWithApplication(applicationInformation);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void continueWithApplication(ApplicationInformation information) {

        // Resumes the card module with the chosen application; success needs no action here, and
        // only a failure to continue errors the transaction.
        accessory.getCardProcessingModule().continueTransactionWithAppSelection(transaction, information, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {

            @Override
            public void onOperationSuccess(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {
                // no action required here
            }

            @Override
            public void onOperationFailure(PaymentAccessory accessory, MposError error) {
                errorTransaction();
            }
        });

    }

    // --------------------------------------------------------------------------------------------------------------------
    // card removal and status screen handling
    // --------------------------------------------------------------------------------------------------------------------

    private void awaitCardRemoval(boolean success, final GenericOperationSuccessListener<Accessory, Void> listener) {
        // check for card presence
        if (accessory == null || !accessory.isCardPresent()) {
            // continue
            listener.onOperationSuccess(accessory, null);
            // With no accessory or no card present, the listener has already been told to
            // continue, receiving a null accessory when there is none; returning here keeps it
            // from being called a second time.
            return;
        }

        // With a card still present, the prompt is chosen by the success flag, the transaction
        // reports AWAITING_CARD_REMOVAL, and the status code prompt shows the current status
        // details code, type and workflow before removal is watched.
        LocalizationPrompt prompt = getCardRemovalPrompt(success);

        // card still in reader
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);
        // On display failure the parent's returnFailure is called directly; the overridden
        // returnFailure would enter awaitCardRemoval again and could repeat the same failing
        // prompt.
        PaymentWorkflowHelper.showStatusCodePrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                PaymentQuickChipIccChargeWorkflow.super.returnFailure(error);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                detectCardRemoval(listener);
            }
        }, prompt, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow());
    }

    // --------------------------------------------------------------------------------------------------------------------
    // 3 workflow return types: success, failure, abortSuccess
    // --------------------------------------------------------------------------------------------------------------------

    private void detectCardRemoval(final GenericOperationSuccessListener<Accessory, Void> listener) {
        // Asks the card module to watch for removal with the true flag. Removal continues the
        // listener chain, and a failure goes straight to the parent's returnFailure for the same
        // reason as the prompt failure.
        this.accessory.getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
            @Override
            public void success(PaymentAccessory accessory) {
                listener.onOperationSuccess(accessory, null);
            }

            @Override
            public void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason cancelReason) {
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, MposError mse) {
                PaymentQuickChipIccChargeWorkflow.super.returnFailure(mse);
            }
        }, true);
    }

    /**
     * Each of the three exits is wrapped the same way: first wait for card removal, then call
     * displayCompletedWithStatus, and only then run the parent's implementation. The parent result
     * is therefore reported after the card is out and the status is shown.
     */
    @Override
    protected void returnSuccess() {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void nothing) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, Void nothing) {
                        PaymentQuickChipIccChargeWorkflow.super.returnSuccess();
                    }
                });
            }
        });
    }

    /**
     * The error parameter is final so the nested anonymous callbacks can capture it and hand it to
     * the parent once the card is removed and the status is displayed.
     */
    @Override
    protected void returnFailure(final MposError error) {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void nothing) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, Void nothing) {
                        PaymentQuickChipIccChargeWorkflow.super.returnFailure(error);
                    }
                });
            }
        });
    }

    /**
     * Follows the same removal and status sequence before the parent's returnAbortSuccess runs.
     */
    @Override
    protected void returnAbortSuccess() {
        awaitCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void nothing) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, Void nothing) {
                        PaymentQuickChipIccChargeWorkflow.super.returnAbortSuccess();
                    }
                });
            }
        });
    }

}
