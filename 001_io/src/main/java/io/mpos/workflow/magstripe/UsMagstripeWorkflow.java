/*
 * Drives a magnetic-stripe card payment through a chain of steps, each started from the callback
 * of the step before it. It shows a processing prompt, resolves and validates the card scheme,
 * checks the service code, then picks verification from the processing options: signature, none,
 * online PIN, or a credit/debit selection by merchant or shopper stored in creditSelected.
 * Execution then approves, voids, errors or goes pending, and a pending payment may collect a
 * signature or identification before it is finalized. Each step stores its fragment in the shared
 * workflowFragment field before executing it.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.transactions.workflow.CreditDebitSelectionFragment;
import io.mpos.transactions.workflow.TransactionFragmentFactory;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.math.BigDecimal;
import java.util.Locale;

public final class UsMagstripeWorkflow extends PaymentWorkflow {

    private static final String TAG = "USMagstripeWorkflow";

    /**
     * True when credit was selected, false when debit was selected.
     */
    boolean creditSelected = true;

    public UsMagstripeWorkflow(final TransactionOperations internalTransaction, final Configuration configuration, final Locale internalLocale, final DefaultTransaction transaction) {
        super(internalTransaction, configuration, internalLocale, transaction);
    }

    /**
     * Entry point. It stops the idle-screen timeout, resets verification to NONE so later steps
     * start from a known value, then shows the processing prompt; StartListener continues with
     * resolveCardScheme once the prompt is shown.
     */
    @Override
    protected final void internalStart() {
        Log.t(TAG, "starting...");

        this.transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        AbstractPaymentAccessory acc = this.transaction.getAccessory();
        PaymentWorkflowHelper.displayPrompt(acc, new StartListener(this), LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Runs after the scheme was accepted. Each rejection returns a fallback and stops. The service
     * code must exist, a chip card must be inserted unless this is already a fallback or ICC is
     * not allowed, and goods/services must be permitted unless the scheme limits service code
     * checks. Only then is the CVM chosen.
     */
    final void checkServiceCodeAndCvm(){
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this.transaction.getPaymentDetails());
        MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();
        PaymentDetailsSchemesContainer schemesContainer = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());

        Log.t(TAG, "checking service code availability");
        // This null check must come first because every later check dereferences the service code.
        if (magstripeInformation.getServiceCode() == null) {
            Log.i(TAG, "no service code found on card, other card required");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        } else {
            Log.t(TAG, "service code is " + magstripeInformation.getServiceCode().toString());
        }

        Log.t(TAG, "checking for icc on card");
        ProcessingOptionsContainer container = getConfiguration().getProcessingOptionsContainer();
        // Example: chip indicated, not a fallback and ICC allowed gives INSERT_REQUIRED. If the
        // payment is already a fallback, the swipe is accepted and processing continues.
        if (magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && !paymentDetails.isFallback() && container.isSourceAllowed(PaymentDetailsSource.ICC)) {
            Log.i(TAG, "card has a chip, insert required");
            returnFallback(CardDetectionState.INSERT_REQUIRED);
            return;
        }

        Log.t(TAG, "checking for good/services");
        // When the scheme limits magstripe service code checks, the goods/services indication is
        // ignored entirely.
        if (!schemesContainer.isMagstripeLimitServiceCodeChecks() && !magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
            Log.i(TAG, "goods/services are not allowed");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        // A fallback flag on a card without a chip is corrected to the pure magstripe source. This
        // must happen before the processing option lookup below, which is keyed by scheme and
        // source.
        if (!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
            Log.i(TAG, "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");
            ((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }

        // Read again after the possible source change, so the log line and the option lookup use
        // the current source.
        DefaultPaymentDetails currentPaymentDetails = (DefaultPaymentDetails)this.transaction.getPaymentDetails();

        Log.t(TAG, "checking processingOptions for scheme " + currentPaymentDetails.getScheme() + ", using source " + currentPaymentDetails.getSource());
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        ProcessingOption processingOption = processingOptionsContainer.getOption(currentPaymentDetails.getScheme(), currentPaymentDetails.getSource());
        ProcessingOption.CvmType cvmType = processingOption.getCvm();
        Log.t(TAG, "cvm is " + cvmType);

        // DEFAULT leaves verification to a credit/debit selection; the other CVM types set the
        // verification detail directly.
        switch (cvmType) {
            case DEFAULT:
                // Without an encryption-ready accessory, online PIN is impossible, so credit
                // (signature) is chosen without asking anyone.
                if (!PaymentWorkflowHelper.isEncryptionReady(this.transaction.getAccessory())) {
                    Log.t(TAG, "accessory doesn't support online PIN");
                    this.creditSelected = true;
                    selectCustomerVerification();
                } else if (getConfiguration().getProcessingOptionsContainer().getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT)) {
                    // The merchant is asked through a fragment only when the accessory behavior
                    // demands it; otherwise the shopper chooses on the accessory. Both paths end
                    // in selectCustomerVerification.
                    Log.t(TAG, "asking merchant for credit/debit selection");
                    getFragmentFactory();
                    workflowFragment = new CreditDebitSelectionFragment(transaction, this, new CreditDebitSelectionCallback(this), new CreditDebitFailureCallback(this));
                    workflowFragment.execute();
                } else {
                    Log.t(TAG, "asking shopper for credit/debit selection");
                    PaymentAccessory accessory = this.transaction.getAccessory();
                    // The awaiting-selection state is propagated before the accessory request, so
                    // observers see the transaction waiting on the shopper.
                    this.transaction.propagateStateChange(TransactionState.AWAITING_CREDIT_DEBIT_SELECTION);
                    accessory.getInteractionModule().requestCreditDebitSelection(new ShopperCreditDebitListener(this));
                }
                break;
            case SIGNATURE:
                currentPaymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                executePayment();
                break;
            case PIN:
                // PIN_ONLINE is recorded before the PIN request; a later PIN bypass in
                // PinCallbacks replaces it with SIGNATURE.
                currentPaymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                requestOnlinePin();
                break;
            case NONE:
                currentPaymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                executePayment();
                break;

        }

    }

    /**
     * Reads creditSelected. Credit always means signature and immediate execution. Debit looks up
     * the processing option amount for the current scheme and source: amounts at or below it need
     * no verification, higher amounts need online PIN. Example: limit 50.00 and amount 50.00 gives
     * NONE; amount 50.01 gives PIN_ONLINE.
     */
    final void selectCustomerVerification() {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();
        if (this.creditSelected) {
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
            executePayment();
        } else {
            Log.t(TAG, "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());
            ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
            ProcessingOption processingOption = processingOptionsContainer.getOption(paymentDetails.getScheme(), paymentDetails.getSource());
            BigDecimal amountLimit = processingOption.getAmount();
            if (this.transaction.getAmount().compareTo(amountLimit) <= 0) {
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                executePayment();
            } else {
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                requestOnlinePin();
            }

        }
    }

    /**
     * Executes directly when the helper says no PIN is required. Otherwise the accessory must be
     * encryption-ready, or the card is rejected with CARD_NOT_SUPPORTED. The PIN fragment reports
     * to PinCallbacks, which runs DCC before executePayment.
     */
    private void requestOnlinePin(){
        Log.t(TAG, "getOnlinePin");
        if(!PaymentWorkflowHelper.isPinRequired(transaction)){
            Log.t(TAG, "no PIN required, continuing with execute");
            executePayment();
            return;
        }

        if ( !PaymentWorkflowHelper.isEncryptionReady(this.transaction.getAccessory()) ) {
            Log.t(TAG, "accessory does not support online pin");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        Log.t(TAG, "online pin required, requesting now");
        getFragmentFactory();
        workflowFragment = TransactionFragmentFactory.createOnlinePinFragment(transaction, this, true, new PinCallbacks(this));
        workflowFragment.execute();
    }

    /**
     * Moves the workflow to IN_PAYMENT and runs the execute fragment. Approval returns success and
     * pending hands over to handlePending. A decline voids the transaction. Both offline and
     * general failures map the server error to a status code before erroring the transaction.
     */
    final void executePayment() {
        Log.t(TAG, "execute");
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        getFragmentFactory();
        workflowFragment = TransactionFragmentFactory.createExecuteFragment(transaction, this, new TransactionCallbacks() {
            @Override
            public void approved() {
                UsMagstripeWorkflow.this.returnSuccess();
            }

            @Override
            public void pending() {
                UsMagstripeWorkflow.this.handlePending();
            }

            @Override
            public void decline() {
                UsMagstripeWorkflow.this.voidTransaction();
            }

            @Override
            public void unableToGoOnline(MposError error) {
                TransactionStatusDetailsCodes statusDetailsCode = UsMagstripeWorkflow.this.getStatusDetailsCodeForServerError(error, UsMagstripeWorkflow.this.transaction);
                UsMagstripeWorkflow.this.errorTransaction(statusDetailsCode, error);
            }

            @Override
            public void failure(MposError error) {
                TransactionStatusDetailsCodes statusDetailsCode = UsMagstripeWorkflow.this.getStatusDetailsCodeForServerError(error, UsMagstripeWorkflow.this.transaction);
                UsMagstripeWorkflow.this.errorTransaction(statusDetailsCode, error);
            }

            @Override
            public void replaced(DefaultTransaction originalTransaction, DefaultTransaction replacingTransaction) {

            }
        });
        workflowFragment.execute();
    }

    /**
     * Moves the workflow to POST_PAYMENT and runs the finalize fragment. A decline returns the
     * transaction's own stored error as the failure, and a fragment failure calls the
     * parameterless errorTransaction.
     */
    final void finalizePayment() {
        Log.t(TAG, "finalize");
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        getFragmentFactory();
        workflowFragment = TransactionFragmentFactory.createFinalizeFragment(transaction, this, new TransactionCallbacks() {
            @Override
            public void approved() {
                UsMagstripeWorkflow.this.returnSuccess();
            }

            @Override
            public void decline() {
                UsMagstripeWorkflow.this.returnFailure(UsMagstripeWorkflow.this.transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                UsMagstripeWorkflow.this.errorTransaction();
            }
        });
        workflowFragment.execute();
    }

    /**
     * Derives the scheme from the masked account number up to two times, first with the flag true
     * and then with false. Each attempt stores the scheme and its name on the payment details and
     * asks the processing options whether that scheme is allowed for the source. The first allowed
     * attempt proceeds to checkServiceCodeAndCvm; if neither is allowed, the card is rejected with
     * CARD_NOT_SUPPORTED.
     */
    void resolveCardScheme(){
        Log.i(TAG, "card was resolved to: " + this.transaction.getPaymentDetails().getScheme() + ", now evaluating if supported");
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);

        String maskedAccountNumber = magstripeWrapper.getMagstripeInformation().getMaskedAccountNumber();

        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(maskedAccountNumber, true);
        // The scheme is stored before the check because isSchemeAllowed is given the value read
        // back from the payment details.
        paymentDetails.setScheme(scheme);
        magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));

        // is it allowed?
        if ( processingOptionsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource()) ){
            this.checkServiceCodeAndCvm();
            return;
        }

        // The second attempt overwrites the first scheme, so a rejected card is left with this
        // value stored.
        scheme = CardHelper.schemeForAccountNumber(maskedAccountNumber, false);
        paymentDetails.setScheme(scheme);
        magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));

        // is it allowed?
        if ( processingOptionsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource()) ){
            this.checkServiceCodeAndCvm();
            return;
        }

        Log.i(TAG, "card is not supported, reverting back");
        returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
    }

    /**
     * Runs after execution reports pending and moves the workflow to POST_PAYMENT. It collects a
     * signature if one is required, else customer identification if that is required, else
     * finalizes at once; only one of these three branches runs.
     */
    void handlePending() {

        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if (PaymentWorkflowHelper.isSignatureRequired(this.transaction)) {
            Log.t(TAG, "requestSignature");
            getFragmentFactory();
            // SignatureVerificationCallback receives the signature result, and an error in this
            // step voids the transaction through SignatureFailureCallback.
            workflowFragment = TransactionFragmentFactory.createSelectionFragment(transaction, this, new SignatureVerificationCallback(this), new SignatureFailureCallback(this));
            workflowFragment.execute();
        } else if (this.transaction.isCustomerIdentificationRequired()) {
            Log.t(TAG, "requestIdentification");
            getFragmentFactory();
            // IdentificationCallback finalizes for a verified customer and voids as declined
            // otherwise; an error in this step voids the transaction.
            workflowFragment = TransactionFragmentFactory.createSelectionFinalizeFragment(transaction, this, new IdentificationCallback(this), new IdentificationFailureCallback(this));
            workflowFragment.execute();
        } else {
            finalizePayment();
        }

    }
}
