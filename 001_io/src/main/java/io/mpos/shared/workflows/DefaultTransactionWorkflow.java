/*
 * Runs a card-present payment. It rejects refunds the accessory cannot do, chooses whether to
 * detect the card first or go straight to a contactless transaction, then hands the resolved
 * payment details to the accessory payment workflow that ProviderHelper returns. Outcomes of the
 * inner workflows are relayed to the caller's listener through the base class return methods.
 * Fallbacks, alternative cards and start-over requests loop back into detection or the payment
 * step. start must set the transaction and listener first, because every later step reads the
 * transaction and reports to that listener.
 */
package io.mpos.shared.workflows;

import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.accessory.workflow.AccessoryWorkflow;
import io.mpos.workflow.magstripe.EmptyTransactionListener;
import io.mpos.resolvecard.CancelOutcome;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.resolvecard.ResolveCardWorkflow;
import io.mpos.internal.workflow.transaction.BaseTransactionWorkflow;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelUpgradeFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

import java.util.Locale;

public class DefaultTransactionWorkflow extends BaseTransactionWorkflow {

    private final String TAG = "DefaultTransactionWorkflow";

    public DefaultTransactionWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale) {
        super(transactionOperations, configuration, locale);
    }

    @Override
    public void start(DefaultTransaction transaction, TransactionListener listener) {
        setTransaction(transaction);
        setTransactionListener(listener);
        internalStart();
    }

    /**
     * Chooses the first step and is also re-entered on start-over, so the refund check and the
     * contactless decision are evaluated again each time.
     */
    private void internalStart() {
        boolean supportsRefund = transaction.getAccessory().getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.REFUND);
        // Hard-fail if this is a refund and the accessory doesn't support refunds
        if (transaction.getType() == TransactionType.REFUND && !supportsRefund) {
            returnTransactionFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR,"This accessory does not support card present refunds."));
            return;
        }

        ProcessingOptionsContainer optionsContainer = configuration.getProcessingOptionsContainer();
        // Either contactless source being allowed is enough to consider the contactless path.
        boolean nfcAllowed = optionsContainer.isSourceAllowed(PaymentDetailsSource.NFC_ICC) || optionsContainer.isSourceAllowed(PaymentDetailsSource.NFC_MAGSTRIPE);
        boolean isOnlineMode = transaction.getMode() == TransactionMode.ONLINE;
        boolean nfcAvailable = transaction.getAccessory().getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.NFC);
        // The contactless path needs all three conditions. For example, an online transaction on
        // an accessory with the NFC feature and NFC_ICC allowed takes it, while the same
        // transaction in a non-online mode goes to plain card detection.
        if(nfcAllowed && nfcAvailable && isOnlineMode) {
            boolean showNFCUpgradeScreen = DefaultProvider.getProviderLocalConfiguration().isShowNFCUpgradeScreen();
            // If the upgrade screen is enabled and manual activation is required, detection starts
            // in a state that allows a contactless upgrade; otherwise the contactless transaction
            // starts without detection.
            if(showNFCUpgradeScreen && isManualNfcActivationRequired()) {
                Log.d(TAG, "Waiting for manual NFC activation");
                step1_detectCardWithState(CardDetectionState.WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE);
            } else {
                step2_startNFCTransaction();
            }
        } else {
            step1_detectCardWithState(CardDetectionState.WAITING_FOR_CARD);
        }
    }

    /**
     * Builds a fresh card detection workflow on every call, so fallbacks and start-overs never
     * reuse an earlier one. It is registered with a null second argument before starting; the
     * payment step passes the workflow in both places.
     */
    private void step1_detectCardWithState(CardDetectionState cardDetectionState) {
        Log.i(TAG, "starting resolve card workflow with state: " + cardDetectionState);
        ResolveCardWorkflow workflow = new ResolveCardWorkflow(transactionProcessor, configuration, locale, transaction);
        workflow.setState(cardDetectionState);
        updateAbortInteractionWorkflows(workflow, null);
        workflow.start(new GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails>() {
            @Override
            public void onOperationSuccess(DefaultTransaction transaction, DefaultPaymentDetails paymentDetails) {
                // The detected details flow into the payment step, which merges them into the
                // transaction.
                step2_startTransactionBasedOnCard(paymentDetails);
            }

            @Override
            public void onOperationCancel(DefaultTransaction transaction) {
                returnTransactionAbort();
            }

            @Override
            public void onOperationFailure(DefaultTransaction transaction, MposError mposError) {
                returnTransactionFailure(mposError);
            }

            @Override
            public void onOperationUpgrade(DefaultTransaction transaction, int cancelOutcome) {
                if (cancelOutcome == CancelOutcome.USER_OPTED_OUT) {
                    step2_startNFCTransaction();
                } else {
                    Log.e(TAG, "got upgrade from detect card without target");
                }
            }
        });
    }

    /**
     * Starts the payment step with details whose only set value is the NFC_ICC source, so the
     * payment workflow is looked up for a contactless transaction without any prior card
     * detection.
     */
    private void step2_startNFCTransaction() {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.NFC_ICC);
        step2_startTransactionBasedOnCard(paymentDetails);
    }

    /**
     * Shared entry point for detected cards, direct contactless starts and alternative cards.
     */
    private void step2_startTransactionBasedOnCard(DefaultPaymentDetails paymentDetails) {
        Log.i(TAG, "starting payment workflow after card detection");
        ((DefaultPaymentDetails)getTransaction().getPaymentDetails()).applyOtherPaymentDetails(paymentDetails);
        AccessoryWorkflow workflow = ProviderHelper.getPaymentWorkflowForTransaction(transactionProcessor, configuration, locale, getTransaction());
        // With no matching workflow, the transaction's status is set to ERROR and its code to
        // ERROR_TERMINAL_ERROR before the failure is reported.
        if (workflow == null) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            returnTransactionFailure(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "no appropriate payment workflow found."));
            return;
        }
        // The payment workflow is registered in both positions before it starts.
        updateAbortInteractionWorkflows(workflow, workflow);
        workflow.start(new EmptyTransactionListener() {

            @Override
            public void onTransactionApproved(Transaction transaction) {
                Log.t(TAG, "internal payment workflow returned approved");
                returnTransactionApproval();
            }

            @Override
            public void onTransactionDeclined(Transaction transaction) {
                Log.t(TAG, "internal payment workflow returned declined");

                // This means that the go-online failed during the processing.
                if (transaction.getStatus() == TransactionStatus.ERROR) {
                    MposError error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE,
                            "Processing gateway was not able to go online for online authorization");
                    returnTransactionFailure(error);
                } else {
                    returnTransactionDecline();
                }
            }

            @Override
            public void onTransactionAborted(Transaction transaction) {
                Log.t(TAG, "internal payment workflow returned aborted");
                returnTransactionAbort();
            }

            @Override
            public void onTransactionFailure(Transaction transaction, MposError mposError) {
                Log.t(TAG, "internal payment workflow returned failure");
                returnTransactionFailure(mposError);
            }

            @Override
            public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport actionSupport) {
                Log.t(TAG, "internal payment workflow returned action required");
                returnTransactionActionRequired(action, actionSupport);
            }

            @Override
            public void onTransactionFallback(Transaction transaction, CardDetectionState cardDetectionState) {
                Log.t(TAG, "internal payment workflow returned fallback");
                // Detection restarts in whatever state the payment workflow asks for.
                step1_detectCardWithState(cardDetectionState);
            }

            @Override
            public void onTransactionAlternativeCardPresented(PaymentDetails paymentDetails) {
                Log.t(TAG, "internal payment workflow returned alternative card presented");
                // Re-enters the payment step with the newly presented card; the same cast
                // requirement applies.
                step2_startTransactionBasedOnCard((DefaultPaymentDetails)paymentDetails);
            }

            @Override
            public void onTransactionStartOver(Transaction transaction) {
                Log.t(TAG, "internal payment workflow requested a start over");
                // Start-over is not simply a restart; startOverWithEvaluation decides the path
                // from the current source and configuration.
                startOverWithEvaluation();
            }
        });
    }

    /**
     * Returns true only when the accessory lists MANUAL_NFC_ACTIVATION and the backend options
     * include NFC_ENABLE_REQUIRES_INTERACTION. For example, an accessory that needs manual
     * activation but has no matching backend option gives false.
     */
    private boolean isManualNfcActivationRequired() {
        Log.d(TAG, "Evaluating manual activation requirement");
        AbstractPaymentAccessory accessory = getTransaction().getAccessory();
        ProcessingOptionsContainer optionsContainer = configuration.getProcessingOptionsContainer();
        boolean supportsManualActivation = accessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.MANUAL_NFC_ACTIVATION);
        Log.d(TAG, "Accessory supports manual activation: " + supportsManualActivation);
        boolean shouldManualActivate = optionsContainer.getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.NFC_ENABLE_REQUIRES_INTERACTION);
        Log.d(TAG, "Backend forces manual activation: " + shouldManualActivate);
        boolean result = supportsManualActivation && shouldManualActivate;
        Log.d(TAG, "Therefore manual activation required: " + result);
        return result;
    }

    /**
     * Decides how to restart after the inner workflow asks to start over. A non-contactless
     * source, an accessory without CONTACTLESS_ONLY_WORKAROUND, or the backend forcing
     * try-another-card each lead to a full internalStart. Only a contactless run on such an
     * accessory without that backend option goes straight to plain card detection, which skips the
     * contactless path.
     */
    private void startOverWithEvaluation() {
        Log.d(TAG, "Evaluating start over handling");
        AbstractPaymentAccessory accessory = getTransaction().getAccessory();
        ProcessingOptionsContainer optionsContainer = configuration.getProcessingOptionsContainer();
        // The source is read from the transaction's payment details, which the last payment step
        // updated.
        PaymentDetailsSource source = getTransaction().getPaymentDetails().getSource();
        boolean usingNfc = source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE;
        Log.d(TAG, "Coming from NFC workflow: " + usingNfc);
        if (!usingNfc) {
            Log.d(TAG, "Starting over normally");
            internalStart();
            return;
        }

        boolean contactlessOnly = accessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.CONTACTLESS_ONLY_WORKAROUND);
        Log.d(TAG, "Accessory contactless only certified: " + contactlessOnly);
        if (!contactlessOnly) {
            Log.d(TAG, "Starting over normally, interface switch will be reported by other means");
            internalStart();
            return;
        }
        // This is checked only after both earlier conditions hold, so it matters only for
        // contactless runs on accessories with the workaround requirement.
        boolean forceTryAnotherCard = optionsContainer.getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD);
        Log.d(TAG, "Backend forces try other card instead of insert/swipe: " + forceTryAnotherCard);
        if (forceTryAnotherCard) {
            Log.d(TAG, "Starting over normally, forced by the backend");
            internalStart();
            return;
        }

        Log.d(TAG, "Deviating from recommended workflow, triggering 'insert/swipe' card (our default behavior)");
        // This is not the recommended workflow, but we didn't get any additional information that tell us to 'try other card', so insert/swipe will be triggered (our default)
        step1_detectCardWithState(CardDetectionState.WAITING_FOR_CARD);
    }
}
