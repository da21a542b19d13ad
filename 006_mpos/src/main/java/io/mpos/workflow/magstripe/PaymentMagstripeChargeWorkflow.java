/*
 * Drives a card-present magnetic-stripe sale as a chain of asynchronous steps, each started from
 * the callback of the one before. It shows a processing prompt, checks the scheme and service
 * code, chooses the customer verification method, runs an online step with a DCC selection
 * listener, takes an optional online PIN, then executes the payment. An approved payment ends with
 * a completion prompt, while a pending one goes on through signature, identification and finalize
 * steps. The inherited transaction and its DefaultPaymentDetails are the shared state, and the
 * verification method written early decides which later steps run. Each step stores its fragment
 * in the shared workflowFragment field before starting it, and cards the checks reject leave
 * through returnFallback with a CardDetectionState.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.platform.AbstractImageHelper;
import io.mpos.core.TransactionService;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.payment.support.SchemeResolver;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.shared.accessories.ProcessingOnDeviceMeasurement;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.ProcessingOptions;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.transactions.callbacks.VerificationListener;

import java.util.Locale;

import static io.mpos.transactions.TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;

/**
 * The magstripe charge workflow checks the card's service code, determines the cvm,
 * requests PIN or signature if needed and executes the payment.
 */
public class PaymentMagstripeChargeWorkflow extends PaymentWorkflow {

    private static final String TAG = "PaymentMagstripeChargeWorkflow";

    /**
     * Passes everything to PaymentWorkflow; the image helper is kept because requestSignature
     * hands it to the signature fragment.
     */
    public PaymentMagstripeChargeWorkflow(TransactionService transactionService, Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory, AbstractImageHelper abstractImageHelper) {
        super(transactionService, configuration, locale, transaction, fragmentFactory, abstractImageHelper);
    }

    /**
     * Overrides the base start hook: stops the accessory's idle-screen timeout and resets the
     * detailed verification to NONE, so the later CVM decision starts from a known value.
     */
    @Override
    protected void internalStart() {
        Log.t(TAG, "starting...");
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        prepareAccessory();
    }

    /**
     * Shows PROCESSING_TRANSACTION for the transaction type; only a confirmed prompt leads on to
     * the scheme check, and a display failure ends the transaction with ERROR_TERMINAL_ERROR.
     */
    private void prepareAccessory() {
        PaymentWorkflowHelper.showPromptWithType(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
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
       Log.i(TAG, "card was resolved to: " + transaction.getPaymentDetails().getScheme() + ", now evaluating if supported");
        PaymentDetailsScheme scheme = SchemeResolver.resolveScheme(getConfiguration().getProcessingOptionsContainer(), transaction);

        // Both UNKNOWN and VALUE_LINK are refused as CARD_NOT_SUPPORTED, which hands card
        // detection back rather than erroring the transaction.
        if (scheme == PaymentDetailsScheme.UNKNOWN || scheme == PaymentDetailsScheme.VALUE_LINK) {
            Log.i(TAG, "card is not supported, rolling back.");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
        } else {
            checkServiceCode();
        }
    }

    /**
     * Runs the service-code gates in order, and every rejection returns at once, so each later
     * check can rely on a non-null service code.
     */
    public void checkServiceCode() {
        final MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails()).getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsSchemesContainer paymentDetailsSchemesContainer = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());
        Log.t(TAG, "checking service code availability");
        // Without a service code none of the later checks can be made, so the card is refused
        // before the on-device measurement begins.
        if (magstripeInformation.getServiceCode() == null) {
            Log.i(TAG, "no service code found on card, other card required");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        } else {
            Log.t(TAG, "service code is " + magstripeInformation.getServiceCode().toString());
            // Starts the on-device measurement that requestOnlinePin and its PIN callbacks close
            // with reportEnd or reportEndWithError.
            ProcessingOnDeviceMeasurement.reportBegin(getProfiler());
        }
        Log.t(TAG, "checking for icc on card");
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        // A swiped chip card is sent back as INSERT_REQUIRED only when it is not already a
        // fallback and ICC is allowed; for example, a chip card swiped after a failed insert
        // (isFallback true) passes on as a magstripe fallback.
        if (magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && !paymentDetails.isFallback() && processingOptionsContainer.isSourceAllowed(PaymentDetailsSource.ICC)) {
            Log.i(TAG, "card has a chip, insert required");
            returnFallback(CardDetectionState.INSERT_REQUIRED);
            return;
        }

        Log.t(TAG, "checking for good/services");
        // Schemes whose container sets isMagstripeLimitServiceCodeChecks skip the
        // goods-and-services test entirely; for any other scheme, a service code that forbids
        // goods and services refuses the card.
        if (!paymentDetailsSchemesContainer.isMagstripeLimitServiceCodeChecks() && !magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
            Log.i(TAG, "goods/services are not allowed");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        // A fallback flag on a card whose service code shows no chip cannot be a chip fallback, so
        // the flag, the reason and the source are rewritten to a plain stripe read. This must
        // happen before selectCvm, which looks up the processing options by scheme and by this
        // source.
        if (!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
            Log.i(TAG, "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(false);
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }

        selectCvm();
    }

    /**
     * Looks up the configured verification method for the scheme and current source; SIGNATURE,
     * PIN and NONE are written as they are, while DEFAULT defers to the card's service code in
     * checkPinRequirement.
     */
    private void selectCvm() {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        Log.t(TAG, "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        ProcessingOptions processingOptions = processingOptionsContainer.getOptions(paymentDetails.getScheme(), paymentDetails.getSource());
        Log.t(TAG, "cvm is " + processingOptions.getCvm());
        switch (processingOptions.getCvm()) {
            case DEFAULT:
                checkPinRequirement();
                break;
            case SIGNATURE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                startCvmFragment();
                break;
            case PIN:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                startCvmFragment();
                break;
            case NONE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                startCvmFragment();
                break;
        }
    }

    /**
     * Chooses between online PIN and signature in a fixed priority: a scheme that forces PIN comes
     * first, then a service code requiring PIN, then PIN-when-feasible, and any other case ends as
     * SIGNATURE.
     */
    private void checkPinRequirement() {
        Log.t(TAG, "checking PIN requirements");
        final MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails()).getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsSchemesContainer paymentDetailsSchemesContainer = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());
        boolean pinRequiredByContainer = false;

        // Forced PIN does not test the accessory here; requestOnlinePin later refuses the card if
        // the accessory cannot take a PIN.
        if (paymentDetailsSchemesContainer.isMagstripeForcePin()) {
            Log.i(TAG, "forcing online PIN per scheme rules");
            pinRequiredByContainer = true;
        } else if (magstripeInformation.getServiceCode().serviceCodeIndicatesPINRequired()) {
            Log.i(TAG, "card requires PIN");
            // A card that demands PIN cannot be taken on an accessory without PIN entry, so
            // detection is told CARD_NOT_SUPPORTED and no verification is set.
            if (!PaymentWorkflowHelper.isPinReady(transaction.getAccessory())) {
                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
                return;
            }

            pinRequiredByContainer = true;
        } else if (magstripeInformation.getServiceCode().serviceCodeIndicatesPINWhenFeasible()) {
            Log.i(TAG, "card requires PIN when feasible");
            // PIN-when-feasible depends on the accessory: with PIN entry ready it becomes
            // PIN_ONLINE, and without it the flag stays false, so the card is taken with
            // SIGNATURE.
            if (PaymentWorkflowHelper.isPinReady(transaction.getAccessory())) {
                pinRequiredByContainer = true;
            }
        }

        Log.t(TAG, "Pin is required by service code: " + pinRequiredByContainer);
        if (pinRequiredByContainer) {
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
        } else {
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
        }

        Log.t(TAG, "cvm is now fixed to " + transaction.getPaymentDetails().getCustomerVerification());
        startCvmFragment();
    }

    /**
     * Runs the online fragment with the inherited transactionProcessor; success of its DCC
     * listener continues to the PIN step, and a shopper abort ends the transaction as
     * ABORTED_SHOPPER_ABORTED.
     */
    private void startCvmFragment() {
        workflowFragment = getFragmentFactory().createOnlineFragment(transaction, transactionProcessor, new DccSelectionListener() {
            @Override
            public void success() {
                requestOnlinePin();
            }

            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }
        });
        workflowFragment.start();
    }

    /**
     * Reads back the verification chosen earlier through getCVMDetailed: anything but PIN goes
     * straight to execution, and a PIN on an accessory that cannot take one falls back as
     * CARD_NOT_SUPPORTED. Each path out of this step ends the on-device measurement.
     */
    private void requestOnlinePin() {
        Log.t(TAG, "getOnlinePin");

        if (!getCVMDetailed().isPin()) {
            Log.t(TAG, "no PIN required, continuing with execute");
            ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
            executePayment();
            return;
        } else if (!PaymentWorkflowHelper.isPinReady(transaction.getAccessory())) {
            Log.t(TAG, "accessory does not support online pin");
            ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "card not supported");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        } else {
            Log.t(TAG, "online pin required, requesting now");
        }

        // The scheme container decides whether the shopper may skip PIN, and the PIN fragment
        // receives that choice.
        boolean magstripeAllowPinBypass = new PaymentDetailsSchemesContainer(transaction.getPaymentDetails().getScheme()).isMagstripeAllowPinBypass();
        workflowFragment = getFragmentFactory().createOnlinePinFragment(transaction, this, magstripeAllowPinBypass, new TransactionResultAdapter() {
            @Override
            public void success() {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                executePayment();
            }

            @Override
            public void cancel() {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                abortTransaction();
            }

            @Override
            public void bypass() {
                // Bypass downgrades the verification from PIN_ONLINE to SIGNATURE before
                // execution, so the later signature check sees SIGNATURE.
                Log.d(TAG, "pin bypassed by user, now falling back to signature");
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                executePayment();
            }

            @Override
            public void failure(MposError error) {
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                errorTransaction(ERROR_TERMINAL_ERROR, error);
            }
        });
        workflowFragment.start();
    }

    /**
     * Marks the workflow IN_PAYMENT and runs the execute fragment. Approved goes straight to the
     * completion prompt, pending continues through signature, identification and finalize, a
     * decline voids the transaction, and both unableToGoOnline and failure end it with the
     * fragment's error.
     */
    private void executePayment() {
        Log.t(TAG, "execute");
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        workflowFragment = getFragmentFactory().createExecuteFragment(transaction, this, transactionProcessor, new TransactionResultAdapter() {
            @Override
            public void approved() {
                showCompletion();
            }

            @Override
            public void pending() {
                requestSignature();
            }

            @Override
            public void decline() {
                voidTransaction();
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
     * Formats the amount with the accessory's locale rather than the workflow's, then shows
     * COMPLETED_WITH_STATUS with the status code, type, workflow and amount. Success is reported
     * only after the prompt succeeds, so a display failure turns an approved payment into
     * ERROR_TERMINAL_ERROR.
     */
    private void showCompletion() {

        PaymentAccessory accessory = transaction.getAccessory();

        String formattedTotalAmount = new CurrencyWrapper(transaction.getCurrency(), accessory.getLocale()).formatAmountAndCurrency(transaction.getAmount());

        PaymentWorkflowHelper.showStatusCodePromptWithArgs(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt object) {
                returnSuccess();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                errorTransaction(ERROR_TERMINAL_ERROR, mposError);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow(), formattedTotalAmount);
    }

    /**
     * When no signature is required the signature step is skipped but identification still runs;
     * otherwise the workflow moves to POST_PAYMENT and the signature fragment decides.
     */
    private void requestSignature() {
        Log.t(TAG, "getSignature");
        if (!getCVMDetailed().requiresSignature()) {
            Log.d(TAG, "No signature required, skipping for now");
            requestIdentification();
            return;
        } else {
            updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        }

        workflowFragment = getFragmentFactory().createSignatureFragment(transaction, this, abstractImageHelper, new VerificationListener() {
            @Override
            public void success(boolean verified) {
                Log.t(TAG, "signature verified=" + verified);
                // A rejected signature records a TRANSACTION_ABORTED error on the transaction
                // before aborting as ABORTED_MERCHANT_ABORTED, while a failure of the fragment
                // voids the transaction instead.
                if (verified) {
                    requestIdentification();
                } else {
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant");
                    transaction.setError(error);
                    abortTransaction(ABORTED_MERCHANT_ABORTED);
                }
            }
        }, new TransactionResultAdapter() {
            @Override
            public void failure(MposError error) {
                voidTransaction();
            }
        });
        workflowFragment.start();
    }

    /**
     * Sets POST_PAYMENT itself because it can be reached straight from requestSignature's skip
     * path. It finalizes directly when no customer identification is needed; otherwise a receipt
     * fragment must verify, and a rejection voids as DECLINED_CARD_OR_TERMINAL_DECLINED.
     */
    private void requestIdentification() {
        Log.t(TAG, "getIdentification");
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        if (!PaymentWorkflowHelper.requiresCustomerIdentification(transaction)) {
            finalizeTransaction();
        } else {
            workflowFragment = getFragmentFactory().createReceiptFragment(transaction, this, new VerificationListener() {
                @Override
                public void success(boolean verified) {
                    if (verified) {
                        finalizeTransaction();
                    } else {
                        voidTransaction(DECLINED_CARD_OR_TERMINAL_DECLINED);
                    }
                }
            }, new TransactionResultAdapter() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            workflowFragment.start();
        }
    }

    /**
     * Last step of the pending path: approved returns success, a decline returns failure with the
     * error the transaction already holds, and a fragment failure calls errorTransaction without
     * the fragment's error.
     */
    private void finalizeTransaction() {
        Log.t(TAG, "finalize");
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        workflowFragment = getFragmentFactory().createFinalizeFragment(transaction, this, transactionProcessor, new TransactionResultAdapter() {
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
                errorTransaction();
            }
        });
        workflowFragment.start();
    }

}
