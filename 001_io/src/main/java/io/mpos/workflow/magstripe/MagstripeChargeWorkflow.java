/*
 * Drives a magnetic stripe charge from card checks to completion. internalStart shows a processing
 * prompt whose listener resolves the scheme and calls validateMagstripeCard, which screens the
 * service code, may demand a chip insert, and picks the cardholder verification from processing
 * options, either directly or through checkForPin. requestOnlinePin collects a PIN when needed,
 * runDccThenExecute runs DCC and then the execute fragment, and ExecutionCallback leads on to
 * signature, identifyCustomer and finalizeTransaction. Each step reads and changes the
 * transaction's payment details and replaces the inherited workflowFragment with the fragment it
 * starts; a rejected card leaves through returnFallback with a CardDetectionState.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.workflow.callbacks.SuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.Locale;

public final class MagstripeChargeWorkflow extends PaymentWorkflow {

    public MagstripeChargeWorkflow(TransactionOperations transactionOperations,
                                   Configuration configuration, Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }

    @Override
    protected void internalStart() {
        Log.t("PaymentMagstripeChargeWorkflow", "starting...");

        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // Every run starts from NONE; each branch of the CVM switch in validateMagstripeCard sets
        // it again, with DEFAULT doing so through checkForPin.
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        // The card checks begin only when the reader confirms the prompt, in
        // AccessoryReadyListener.onOperationSuccess.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new AccessoryReadyListener(this), LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Called once a scheme has been accepted. The checks run in a fixed order, and the first that
     * fails returns a fallback state: no service code gives CARD_NOT_SUPPORTED, a chip card gives
     * INSERT_REQUIRED, and a refused goods/services indicator gives CARD_NOT_SUPPORTED.
     */
    void validateMagstripeCard() {
        PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails());
        MagstripeInformation mi = wrapper.getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // Scheme rules come from the scheme set by AccessoryReadyListener; the same container type
        // is rebuilt in checkForPin and requestOnlinePin.
        PaymentDetailsSchemesContainer paymentDetailsSchemesContainer = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());

        Log.t("PaymentMagstripeChargeWorkflow", "checking service code availability");

        // This check must come first, since every later check dereferences the service code.
        if (mi.getServiceCode() == null) {
            Log.i("PaymentMagstripeChargeWorkflow", "no service code found on card, other card required");

            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        Log.t("PaymentMagstripeChargeWorkflow", "service code is " + mi.getServiceCode().toString());

        Log.t("PaymentMagstripeChargeWorkflow", "checking for icc on card");

        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();

        // All three conditions are needed for INSERT_REQUIRED. Example: a first swipe of a chip
        // card with ICC allowed returns INSERT_REQUIRED, while the same card already marked as
        // fallback, or with ICC not allowed by processing options, continues on the stripe.
        if (mi.getServiceCode().serviceCodeIndicatesChipPresent() && !paymentDetails.isFallback() && processingOptionsContainer.isSourceAllowed(PaymentDetailsSource.ICC)) {
            Log.i("PaymentMagstripeChargeWorkflow", "card has a chip, insert required");

            returnFallback(CardDetectionState.INSERT_REQUIRED);
            return;
        }

        Log.t("PaymentMagstripeChargeWorkflow", "checking for good/services");

        // Schemes whose container reports isMagstripeLimitServiceCodeChecks skip the
        // goods/services test entirely.
        if (!paymentDetailsSchemesContainer.isMagstripeLimitServiceCodeChecks() && !mi.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
            Log.i("PaymentMagstripeChargeWorkflow", "goods/services are not allowed");

            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        // A fallback flag without a chip indicator is reset to a plain swipe. This runs before the
        // option lookup below, so that lookup sees MAGNETIC_STRIPE as the source.
        if (!mi.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
            Log.i("PaymentMagstripeChargeWorkflow", "card does not have a chip but we thought this was a magstripe fallback; " +
                    "setting to pure magstripe instead");
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(false);
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }

        Log.t("PaymentMagstripeChargeWorkflow", "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());

        // The processing option is keyed by the scheme and by the source as possibly corrected
        // above.
        ProcessingOption option = getConfiguration().getProcessingOptionsContainer().getOption(paymentDetails.getScheme(), paymentDetails.getSource());
        ProcessingOption.CvmType cvm = option.getCvm();
        Log.t("PaymentMagstripeChargeWorkflow", "cvm is " + cvm);
        // NONE, SIGNATURE and PIN fix the verification from configuration and go straight to
        // requestOnlinePin; only DEFAULT lets the card's service code decide, in checkForPin.
        switch (cvm) {
            case NONE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                requestOnlinePin();
                break;
            case DEFAULT:
                checkForPin();
                break;
            case SIGNATURE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                requestOnlinePin();
                break;
            case PIN:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                requestOnlinePin();
        }
    }

    /**
     * Derives the verification for the DEFAULT case. The order of precedence is a scheme-forced
     * PIN, then a service code requiring PIN, then PIN when feasible; anything else means
     * signature.
     */
    private void checkForPin() {
        Log.t("PaymentMagstripeChargeWorkflow", "checking PIN requirements");

        boolean pinRequired = false;
        PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails());
        MagstripeInformation mi = wrapper.getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsSchemesContainer paymentDetailsSchemesContainer = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());

        // A forced PIN does not check encryption here; requestOnlinePin falls back with
        // CARD_NOT_SUPPORTED if the accessory is not ready.
        if (paymentDetailsSchemesContainer.isMagstripeForcePin()) {
            Log.i("PaymentMagstripeChargeWorkflow", "forcing online PIN per scheme rules");

            pinRequired = true;
        } else if (mi.getServiceCode().serviceCodeIndicatesPINRequired()) {
            Log.i("PaymentMagstripeChargeWorkflow", "card requires PIN");
            if (!PaymentWorkflowHelper.isEncryptionReady(transaction.getAccessory())) {
                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
                return;
            }

            pinRequired = true;
        } else if (mi.getServiceCode().serviceCodeIndicatesPINWhenFeasible()) {
            Log.i("PaymentMagstripeChargeWorkflow", "card requires PIN when feasible");
            if (PaymentWorkflowHelper.isEncryptionReady(transaction.getAccessory())) {
                pinRequired = true;
            }
        }

        Log.t("PaymentMagstripeChargeWorkflow", "Pin is required by service code: " + pinRequired);

        if (pinRequired) {
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
        } else {
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
        }
        Log.t("PaymentMagstripeChargeWorkflow", "cvm is now fixed to " + transaction.getPaymentDetails().getCustomerVerification());

        requestOnlinePin();
    }

    /**
     * Shared exit of both CVM paths. PaymentWorkflowHelper.isPinRequired decides from the
     * transaction whether a PIN is needed. Without one, the flow moves on to DCC and execution;
     * with one, it needs an encryption-ready accessory or falls back with CARD_NOT_SUPPORTED.
     */
    private void requestOnlinePin() {
        Log.t("PaymentMagstripeChargeWorkflow", "getOnlinePin");

        if (!PaymentWorkflowHelper.isPinRequired(transaction)) {
            Log.t("PaymentMagstripeChargeWorkflow", "no PIN required, continuing with execute");
            runDccThenExecute();
        } else {
            if (!PaymentWorkflowHelper.isEncryptionReady(transaction.getAccessory())) {
                Log.t("PaymentMagstripeChargeWorkflow", "accessory does not support online pin");

                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            } else {
                Log.t("PaymentMagstripeChargeWorkflow", "online pin required, requesting now");

                PaymentDetailsSchemesContainer paymentDetailsSchemesContainer = new PaymentDetailsSchemesContainer(transaction.getPaymentDetails().getScheme());
                final boolean pinBypassAllowed = paymentDetailsSchemesContainer.isMagstripeAllowPinBypass();

                // Outcomes of PIN entry: a PIN entered continues with DCC and execution, cancel
                // aborts, failure ends with a terminal error, and bypass continues after switching
                // the verification.
                workflowFragment = getFragmentFactory().createOnlinePinFragment(transaction, this, pinBypassAllowed, new TransactionCallbacks() {
                    @Override
                    public void success() {
                        runDccThenExecute();
                    }

                    @Override
                    public void cancel() {
                        abortTransaction();
                    }

                    @Override
                    public void bypass() {
                        Log.d("PaymentMagstripeChargeWorkflow", "pin bypassed by user, now falling back to signature");
                        // After a bypass the verification is recorded as SIGNATURE, so the payment
                        // details no longer claim online PIN.
                        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
                        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                        runDccThenExecute();
                    }

                    @Override
                    public void failure(MposError error) {
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }
                });
                workflowFragment.execute();
            }
        }
    }

    /**
     * Execution waits for the DCC step: the execute fragment is created only inside the success
     * callback of startDccWorkflow, with the state moved to IN_PAYMENT first.
     */
    private void runDccThenExecute() {
        startDccWorkflow(new SuccessCallback() {
            @Override
            public void success() {
                Log.t("PaymentMagstripeChargeWorkflow", "execute");
                updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
                workflowFragment = getFragmentFactory().createExecuteFragment(transaction, MagstripeChargeWorkflow.this, new ExecutionCallback(MagstripeChargeWorkflow.this));
                workflowFragment.execute();
            }
        });
    }

    /**
     * Reached from ExecutionCallback.pending when no signature is needed, and from
     * SignatureVerificationCallback after an accepted signature.
     */
    void identifyCustomer() {
        Log.t("PaymentMagstripeChargeWorkflow", "getIdentification");

        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        DefaultTransaction transaction = this.transaction;
        // Without required identification the transaction is finalized at once. Otherwise a true
        // selection finalizes, a false one voids with DECLINED_CARD_OR_TERMINAL_DECLINED, and a
        // fragment failure voids without a status code.
        if (!transaction.isCustomerIdentificationRequired()) {
            finalizeTransaction();
        } else {
            workflowFragment = getFragmentFactory().createSelectionFinalizeFragment(this.transaction, this, new BooleanSuccessCallback() {
                @Override
                public void success(boolean success) {
                    if (success) {
                        finalizeTransaction();
                    } else {
                        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    }
                }
            }, new TransactionCallbacks() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            workflowFragment.execute();
        }
    }

    /**
     * Approval completes the workflow with returnSuccess, a decline returns the error stored on
     * the transaction, and a failure goes to the no-argument errorTransaction.
     */
    private void finalizeTransaction() {
        Log.t("PaymentMagstripeChargeWorkflow", "finalize");

        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        workflowFragment = getFragmentFactory().createFinalizeFragment(transaction, this, new TransactionCallbacks() {
            @Override
            public void approved() {
                returnSuccess();
            }

            @Override
            public void failure(MposError error) {
                errorTransaction();
            }

            @Override
            public void decline() {
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.execute();
    }
}
