/*
 * Runs a magnetic-stripe refund as a chain of asynchronous steps: a processing prompt, scheme and
 * service-code checks, an online fragment with a DCC selection listener, then execution through a
 * TransactionLookup built from the transaction service, and finally a completion prompt. There is
 * no customer verification step, since the detailed verification is set to NONE at start and this
 * class never changes it. The transaction state is propagated as AWAITING_EXECUTION before the
 * prompt and as AWAITING_COMPLETION after approval. Cards the checks reject leave through
 * returnFallback with a CardDetectionState.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.core.TransactionService;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.payment.support.SchemeResolver;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.payment.workflow.request.TransactionLookup;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.transactions.callbacks.TransactionResultAdapter;

import java.util.Locale;

import static io.mpos.transactions.TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;

public class PaymentMagstripeRefundWorkflow extends PaymentWorkflow {

    private static final String TAG = "PaymentMagstripeRefundWorkflow";

    /**
     * Used only by the execute fragment; the online fragment still uses the inherited
     * transactionProcessor.
     */
    private TransactionLookup magstripeProcessor;
    /**
     * Captured once at construction and reused for the idle-screen call and both prompts.
     */
    private PaymentAccessory accessory;

    public PaymentMagstripeRefundWorkflow(TransactionService transactionService, Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory) {
        super(transactionService, configuration, locale, transaction, fragmentFactory);
        this.magstripeProcessor = new TransactionLookup(transactionService);
        this.accessory = transaction.getAccessory();
    }

    /**
     * Stops the idle-screen timeout and fixes the verification to NONE before any prompt is shown.
     */
    @Override
    protected void internalStart() {
        accessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        startAccessory();
    }

    /**
     * Announces AWAITING_EXECUTION before the prompt; only a confirmed prompt leads on to the
     * scheme check, and a display failure ends the transaction with ERROR_TERMINAL_ERROR.
     */
    private void startAccessory() {
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
        PaymentWorkflowHelper.showPromptWithType(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt object) {
                checkSchemeSupported();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                errorTransaction(ERROR_TERMINAL_ERROR, mposError);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
    }

    private void checkSchemeSupported() {
        PaymentDetailsScheme scheme = SchemeResolver.resolveScheme(getConfiguration().getProcessingOptionsContainer(), transaction);

        // Only UNKNOWN is refused here, so every other resolved scheme continues to the
        // service-code checks.
        if (scheme == PaymentDetailsScheme.UNKNOWN) {
            Log.i(TAG, "card is not supported, reverting back.");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
        } else {
            checkMagstripeService();
        }
    }

    /**
     * Applies the service-code gates in order, and the goods-and-services test here has no
     * scheme-specific exemption. Each rejection returns before the online fragment starts.
     */
    private void checkMagstripeService() {
        final MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails()).getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        Log.t(TAG, "checking service code availability");
        if (magstripeInformation.getServiceCode() == null) {
            Log.i(TAG, "no service code found on card, other card required");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        Log.t(TAG, "checking for icc on card");
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        // A chip card swiped without the fallback flag is sent back as INSERT_REQUIRED when ICC is
        // allowed; with ICC disallowed it continues as a stripe read.
        if (magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && !paymentDetails.isFallback() && processingOptionsContainer.isSourceAllowed(PaymentDetailsSource.ICC)) {
            Log.i(TAG, "card has a chip, insert required");
            returnFallback(CardDetectionState.INSERT_REQUIRED);
            return;
        }

        Log.t(TAG, "checking for good/services");
        if (!magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
            Log.i(TAG, "goods/services are not allowed");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        // Only the source is rewritten to MAGNETIC_STRIPE here; the fallback flag and reason stay
        // as they were read.
        if (!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
            Log.i(TAG, "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }

        workflowFragment = getFragmentFactory().createOnlineFragment(transaction, transactionProcessor, new DccSelectionListener() {
            @Override
            public void success() {
                executePayment();
            }

            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }
        });
        workflowFragment.start();
    }

    /**
     * Marks the workflow IN_PAYMENT and executes with magstripeProcessor. A refund has no
     * signature stage, so pending is turned into ERROR_SERVER_INVALID_RESPONSE, while a decline
     * voids the transaction as DECLINED_CARD_OR_TERMINAL_DECLINED.
     */
    private void executePayment() {
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        workflowFragment = new ExecuteTransactionFragment(transaction, this, magstripeProcessor, new TransactionResultAdapter() {
            @Override
            public void approved() {
                completeAfterPayment();
            }

            @Override
            public void pending() {
                errorTransaction(ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server response indicated an invalid state"));
            }

            @Override
            public void decline() {
                voidTransaction(DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void unableToGoOnline(MposError error) {
                errorTransaction(error);
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(error);
            }

            @Override
            public void replaced(DefaultTransaction originalTransaction, DefaultTransaction replacedTransaction) {
            }
        });
        workflowFragment.start();
    }

    /**
     * Both outcomes of the prompt return success, so a display failure after an approved refund
     * leaves the result unchanged; no formatted amount is passed to this prompt.
     */
    private void completeAfterPayment() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        PaymentWorkflowHelper.showStatusCodePrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt object) {
                returnSuccess();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                returnSuccess();
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow());
    }
}
