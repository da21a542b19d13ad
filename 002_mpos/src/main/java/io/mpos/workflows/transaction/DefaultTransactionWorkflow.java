/*
 * Drives a card-present transaction in two stages: detecting the card, then running a payment
 * workflow picked for the transaction. start stores the transaction and listener and calls
 * beginCardDetection. That method fails at once for a refund the accessory cannot do, goes
 * straight to payment with emulated NFC_ICC details, or runs a resolve-card workflow in a waiting
 * state. Detection results feed continuePaymentWorkflow, and the payment workflow's outcomes map
 * onto the base class completion helpers. Fallback, alternative-card and start-over callbacks loop
 * back into detection or payment, each replacing the delegate through setDelegates.
 */
package io.mpos.workflows.transaction;

import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.resolvecard.CancelOutcome;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.cardresolve.DefaultResolveCardWorkflow;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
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
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.core.workflow.PaymentWorkflow;
import io.mpos.workflow.nfc.EmptyTransactionListener;

public class DefaultTransactionWorkflow extends AbstractTransactionWorkflow {

    private final String logTag = "DefaultTransactionWorkflow";

    public DefaultTransactionWorkflow(DefaultProvider provider) {
        super(provider);
    }

    @Override
    public void start(DefaultTransaction transaction, TransactionListener listener) {
        // The transaction and listener must be stored first, because beginCardDetection and every
        // completion helper read them.
        setTransaction(transaction);
        setListener(listener);
        beginCardDetection();
    }

    private void beginCardDetection() {
        // The refund check runs before anything else. A refund on an accessory lacking the REFUND
        // feature ends with an ACCESSORY_ERROR failure, and no delegate is started.
        boolean isCardPresentRefundSupported = getTransaction().getAccessory().getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.REFUND);
        if (getTransaction().getType() == TransactionType.REFUND && !isCardPresentRefundSupported) {
            completeFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "This accessory does not support card present refunds."));
            return;
        }

        // NFC counts as allowed if either contactless source, ICC or magstripe, is allowed by the
        // processing options. The NFC branch also needs the accessory to report the NFC feature;
        // otherwise detection waits for a card normally.
        ProcessingOptionsContainer container = provider.getResourceHandler().getProcessingOptionsContainer();
        boolean isNfcToBeUsedForSdk = container.isSourceAllowed(PaymentDetailsSource.NFC_ICC)
                || container.isSourceAllowed(PaymentDetailsSource.NFC_MAGSTRIPE);
        boolean isNfcSupportedByAccessory = getTransaction().getAccessory().getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.NFC);
        if (isNfcToBeUsedForSdk && isNfcSupportedByAccessory) {
            // With NFC usable, the resolve-card workflow is used only when the local
            // upgrade-screen setting is on and manual activation is required. It then waits for a
            // card but can be upgraded to contactless. In every other NFC case, payment starts
            // immediately without any card detection.
            if (DefaultProvider.getProviderLocalConfiguration().isShowNFCUpgradeScreen() && isManualNfcActivationRequired()) {
                Log.d(logTag, "Waiting for manual NFC activation");
                resolveCardWithState(CardDetectionState.WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE);
            } else {
                startNfcPayment();
            }

        } else {
            resolveCardWithState(CardDetectionState.WAITING_FOR_CARD);
        }
    }

    private void resolveCardWithState(CardDetectionState state) {
        Log.i(logTag, "starting resolve card workflow with state: " + state);
        // A new resolve-card workflow is built on each call. It becomes the delegate with a null
        // interaction, so continueWithAction does nothing while detection runs.
        DefaultResolveCardWorkflow workflow = new DefaultResolveCardWorkflow(getProvider(), transaction);
        workflow.setState(state);
        setDelegates(workflow, null);
        // The generic listener passes Object arguments, which are cast back to the transaction and
        // payment details types. Success hands the detected details to the payment stage, cancel
        // aborts, and failure passes the error through unchanged.
        workflow.start(new GenericOperationSuccessCancelUpgradeFailureListener() {
            public void handleSuccess(DefaultTransaction detailsObject, DefaultPaymentDetails successObject) {
                continuePaymentWorkflow(successObject);
            }

            public void handleCancel(DefaultTransaction cancelObject) {
                completeAborted();
            }

            public void handleFailure(DefaultTransaction failureObject, MposError mposError) {
                completeFailure(mposError);
            }

            public void handleUpgrade(DefaultTransaction transaction, int targetIfAny) {
                // Only the USER_OPTED_OUT target moves on to NFC payment. Any other target is only
                // logged, and no outcome is reported to the listener.
                if (targetIfAny == CancelOutcome.USER_OPTED_OUT) {
                    startNfcPayment();
                } else {
                    Log.e(logTag, "got upgrade from detect card without target");
                }
            }

            @Override
            public void onOperationUpgrade(Object transaction, int targetIfAny) {
                handleUpgrade((DefaultTransaction) transaction, targetIfAny);
            }

            @Override
            public void onOperationCancel(Object cancelObject) {
                handleCancel((DefaultTransaction) cancelObject);
            }

            @Override
            public void onOperationFailure(Object failureObject, MposError mposError) {
                handleFailure((DefaultTransaction) failureObject, mposError);
            }

            @Override
            public void onOperationSuccess(Object detailsObject, Object successObject) {
                handleSuccess((DefaultTransaction) detailsObject, (DefaultPaymentDetails) successObject);
            }

        });
    }

    private void startNfcPayment() {
        // No card data is read here. The details carry only an NFC_ICC source, which is applied to
        // the transaction before a payment workflow is picked.
        DefaultPaymentDetails emulatedNfcPaymentDetails = new DefaultPaymentDetails();
        emulatedNfcPaymentDetails.setSource(PaymentDetailsSource.NFC_ICC);
        continuePaymentWorkflow(emulatedNfcPaymentDetails);
    }

    private void continuePaymentWorkflow(DefaultPaymentDetails paymentDetails) {
        Log.i(logTag, "starting payment workflow after card detection");
        ((DefaultPaymentDetails) getTransaction().getPaymentDetails()).applyOtherPaymentDetails(paymentDetails);
        // The detected details are applied to the transaction's own payment details on the line
        // above, so this lookup sees the new source. A null result means no workflow fits, and the
        // transaction fails.
        PaymentWorkflow paymentWorkflow = ProviderHelper.getPaymentWorkflowForTransaction(provider, getTransaction());
        if (paymentWorkflow == null) {
            // Status and status code are set before completeFailure, which then also moves the
            // transaction to ENDED.
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            completeFailure(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "no appropriate payment workflow found."));
            return;
        }
        // The payment workflow serves as both delegate and interaction, so continueWithAction from
        // the base class reaches it while payment runs.
        setDelegates(paymentWorkflow, paymentWorkflow);
        paymentWorkflow.start(new EmptyTransactionListener() {
            @Override
            public void onTransactionApproved(Transaction approvedTransaction) {
                Log.t(logTag, "internal payment workflow returned approved");
                completeApproved();
            }

            @Override
            public void onTransactionDeclined(Transaction declinedTransaction) {
                Log.t(logTag, "internal payment workflow returned declined");
                if (declinedTransaction.getStatus() == TransactionStatus.ERROR) {
                    // a decline carrying an ERROR status is reported as a failure
                    DefaultMposError go_online_error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Processing gateway was not able to go online for online authorization");
                    // The failure uses a fixed SERVER_UNAVAILABLE error rather than anything taken
                    // from the declined transaction.
                    completeFailure(go_online_error);
                } else {
                    completeDeclined();
                }
            }

            @Override
            public void onTransactionAborted(Transaction abortedTransaction) {
                Log.t(logTag, "internal payment workflow returned aborted");
                completeAborted();
            }

            @Override
            public void onTransactionFailure(Transaction failedTransaction, MposError mposError) {
                Log.t(logTag, "internal payment workflow returned failure");
                completeFailure(mposError);
            }

            @Override
            public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport actionSupport) {
                Log.t(logTag, "internal payment workflow returned action required");
                // The action is passed on with this workflow's own stored transaction, not the
                // transaction argument of this callback.
                notifyActionRequired(action, actionSupport);
            }

            @Override
            public void onTransactionFallback(Transaction transaction, CardDetectionState state) {
                Log.t(logTag, "internal payment workflow returned fallback");
                // Fallback runs card detection again in the state the payment workflow asks for,
                // which replaces the payment workflow as delegate.
                resolveCardWithState(state);
            }

            @Override
            public void onTransactionAlternativeCardPresented(PaymentDetails paymentDetails) {
                Log.t(logTag, "internal payment workflow returned alternative card presented");
                // An alternative card re-enters the payment stage with its details. They are
                // applied to the transaction, and a payment workflow is picked again.
                continuePaymentWorkflow((DefaultPaymentDetails) paymentDetails);
            }

            @Override
            public void onTransactionStartOver(Transaction transaction) {
                Log.t(logTag, "internal payment workflow requested a start over");
                // Start-over handling depends on the source now stored in the transaction, not on
                // the original detection path.
                restartWorkflow();
            }
        });
    }

    /**
     * Manual activation is required only when both conditions hold: the accessory lists
     * MANUAL_NFC_ACTIVATION among its requirements, and the backend options ask for interaction
     * before enabling NFC. For example, accessory yes and backend no gives false, and
     * beginCardDetection then starts NFC payment at once.
     */
    private boolean isManualNfcActivationRequired() {
        Log.d(logTag, "Evaluating manual activation requirement");

        AbstractPaymentAccessory accessory = getTransaction().getAccessory();
        ProcessingOptionsContainer container = getProvider().getResourceHandler().getProcessingOptionsContainer();

        boolean isAccessorySupportingSuch = accessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.MANUAL_NFC_ACTIVATION);
        Log.d(logTag, "Accessory supports manual activation: " + isAccessorySupportingSuch);
        boolean isBackendForcingSuch = container.getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.NFC_ENABLE_REQUIRES_INTERACTION);
        Log.d(logTag, "Backend forces manual activation: " + isBackendForcingSuch);
        boolean isManualActivationRequired = isAccessorySupportingSuch && isBackendForcingSuch;
        Log.d(logTag, "Therefore manual activation required: " + isManualActivationRequired);

        return isManualActivationRequired;
    }

    private void restartWorkflow() {
        Log.d(logTag, "Evaluating start over handling");

        AbstractPaymentAccessory accessory = getTransaction().getAccessory();
        ProcessingOptionsContainer container = getProvider().getResourceHandler().getProcessingOptionsContainer();

        PaymentDetailsSource source = getTransaction().getPaymentDetails().getSource();
        // Both contactless sources count as NFC. Any other source, including a swiped or inserted
        // card, restarts detection from the beginning.
        boolean isComingFromNfc = source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE;
        Log.d(logTag, "Coming from NFC workflow: " + isComingFromNfc);

        if (!isComingFromNfc) {
            Log.d(logTag, "Starting over normally");
            beginCardDetection();
            return;
        }

        // For an NFC source, detection starts over normally in two cases: the accessory lacks the
        // contactless-only workaround, or the backend option forces the normal path. Only with the
        // workaround present and no backend override does the code skip to the plain wait below.
        boolean isAccessorySupportingSuch = accessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.CONTACTLESS_ONLY_WORKAROUND);
        Log.d(logTag, "Accessory contactless only certified: " + isAccessorySupportingSuch);
        if (!isAccessorySupportingSuch) {
            Log.d(logTag, "Starting over normally, interface switch will be reported by other means");
            beginCardDetection();
            return;
        }

        boolean isBackendForcingSuch = container.getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD);
        Log.d(logTag, "Backend forces try other card instead of insert/swipe: " + isBackendForcingSuch);
        if (isBackendForcingSuch) {
            Log.d(logTag, "Starting over normally, forced by the backend");
            beginCardDetection();
            return;
        }

        Log.d(logTag, "Deviating from recommended workflow, triggering 'insert/swipe' card (our default behavior)");
        // Going directly to WAITING_FOR_CARD bypasses the NFC branch of beginCardDetection, so
        // contactless is not offered again for this attempt.
        resolveCardWithState(CardDetectionState.WAITING_FOR_CARD);
    }

}
