/*
 * Runs a US magnetic-stripe charge as a chain of asynchronous steps, each started from the
 * callback of the one before. internalStart shows a processing prompt, then the card scheme and
 * service code are checked, which may send the flow back through returnFallback. After that the
 * merchant credit/debit fragment (if PIN entry is available), CVM choice, an online fragment, an
 * optional online PIN, authorization and then signature, identification or finalize steps run in
 * turn. The steps share the transaction's payment details and the signatureRequired flag, and each
 * keeps its current fragment in workflowFragment.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.core.TransactionService;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.transactions.callbacks.TransactionStatusListener;
import io.mpos.transactions.callbacks.VerificationListener;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.payment.support.SchemeResolver;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.platform.AbstractImageHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.ProcessingOptions;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.math.BigDecimal;
import java.util.Locale;

public class PaymentUsMagstripeChargeWorkflow extends PaymentWorkflow {

    /**
     * Chooses between the signature path and the no-CVM/online-PIN path in determineCvm and
     * runSignatureStep; it starts true, so a flow that never reaches the merchant fragment's
     * onCompleted stays on signature.
     */
    private boolean signatureRequired = true;

    public PaymentUsMagstripeChargeWorkflow(TransactionService transactionProvider, Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory, AbstractImageHelper abstractImageHelper) {
        super(transactionProvider, configuration, locale, transaction, fragmentFactory, abstractImageHelper);
    }

    @Override
    protected void internalStart() {
        Log.t("PaymentUsMagstripeChargeWorkflow", "starting...");
        // Stops the accessory from returning to its idle screen on a timeout while the payment
        // steps run.
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        // The verification method starts as NONE and is only raised later in determineCvm or the
        // PIN bypass handler.
        showProcessingPrompt();
    }

    private void showProcessingPrompt() {

        // The anonymous listener adapts the generic Object-typed success/failure callbacks to
        // typed promptSucceeded/promptFailed by casting, so only a successful prompt moves on to
        // checkCardSupport.
        PaymentWorkflowHelper.showPromptWithType(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void promptSucceeded(Accessory accessory, LocalizationPrompt localizationPrompt) {
                checkCardSupport();
            }

            public void promptFailed(Accessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                promptFailed((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object localizationPrompt) {
                promptSucceeded((Accessory) accessory, (LocalizationPrompt) localizationPrompt);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());

    }

    private void checkCardSupport() {
        Log.i("PaymentUsMagstripeChargeWorkflow", "card was resolved to: " + transaction.getPaymentDetails().getScheme() + ", now evaluating if supported");
        // The scheme checked here is resolved from the processing options and the transaction, so
        // it can differ from the scheme just logged from the payment details.
        final PaymentDetailsScheme scheme = SchemeResolver.resolveScheme(getConfiguration().getProcessingOptionsContainer(), transaction);
        // UNKNOWN and VALUE_LINK schemes are both refused with CARD_NOT_SUPPORTED before any
        // service-code checks run.
        if (scheme == PaymentDetailsScheme.UNKNOWN || scheme == PaymentDetailsScheme.VALUE_LINK) {
            Log.i("PaymentUsMagstripeChargeWorkflow", "card is not supported, rolling back.");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
        } else {
            checkMagstripeServiceCode();
        }
    }

    private void checkMagstripeServiceCode() {
        final MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails()).getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());
        Log.t("PaymentUsMagstripeChargeWorkflow", "checking service code availability");
        // This null check must come first, because every later branch dereferences the service
        // code.
        if (magstripeInformation.getServiceCode() == null) {
            Log.i("PaymentUsMagstripeChargeWorkflow", "no service code found on card, other card required");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        } else {
            Log.t("PaymentUsMagstripeChargeWorkflow", "service code is " + magstripeInformation.getServiceCode().toString());
        }

        Log.t("PaymentUsMagstripeChargeWorkflow", "checking for icc on card");
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        // A chip card swiped without a fallback flag is sent back with INSERT_REQUIRED, but only
        // when ICC is an allowed source; if ICC is not allowed, or the swipe is already marked as
        // fallback, the swipe continues.
        if (magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() &&
                paymentDetails.isFallback() == false && processingOptionsContainer.isSourceAllowed(PaymentDetailsSource.ICC)) {
            Log.i("PaymentUsMagstripeChargeWorkflow", "card has a chip, insert required");
            returnFallback(CardDetectionState.INSERT_REQUIRED);
            return;
        }

        Log.t("PaymentUsMagstripeChargeWorkflow", "checking for good/services");
        // When the scheme container limits magstripe service-code checks, this goods/services test
        // is skipped entirely; otherwise a service code that does not allow goods and services
        // refuses the card.
        if (!container.isMagstripeLimitServiceCodeChecks() && !magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
            Log.i("PaymentUsMagstripeChargeWorkflow", "goods/services are not allowed");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        // A swipe marked as fallback but whose service code shows no chip is relabelled
        // MAGNETIC_STRIPE; determineCvm later looks up processing options by this source, so the
        // relabel changes which no-CVM limit applies.
        if (!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
            Log.i("PaymentUsMagstripeChargeWorkflow", "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }

        startCardholderVerification();
    }

    private void startCardholderVerification() {

        // The merchant fragment runs only when the accessory reports PIN readiness and the
        // transaction auto-captures; any other case goes straight to the signature path.
        if (PaymentWorkflowHelper.isPinReady(transaction.getAccessory()) && transaction.isAutoCapture()) {
            final boolean creditDebitSelection = requiresCreditDebitSelection();
            // The fragment's outcome sets signatureRequired: onPending keeps signature,
            // onCompleted clears it so determineCvm weighs the amount against the no-CVM limit,
            // and status details void the transaction with that code.
            workflowFragment = getFragmentFactory().createMerchantFragment(transaction, creditDebitSelection, this, new TransactionStatusListener() {
                @Override
                public void onPending() {
                    signatureRequired = true;
                    determineCvm();
                }

                @Override
                public void onCompleted() {
                    signatureRequired = false;
                    determineCvm();
                }

                @Override
                public void onStatusDetails(TransactionStatusDetailsCodes code) {
                    voidTransaction(code);
                }

                @Override
                public void onError(MposError error) {
                    errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                }

            }
            );
            workflowFragment.start();
        } else {
            Log.t("PaymentUsMagstripeChargeWorkflow", "accessory doesn't support online PIN");
            // Set explicitly so the signature path is taken even if the flag had been changed
            // earlier.
            signatureRequired = true;
            determineCvm();
        }
    }

    /**
     * When signatureRequired is false, compares the amount with the scheme/source no-CVM limit.
     * For example, with a limit of 25.00, an amount of 20.00 or exactly 25.00 gets NONE (compareTo
     * returns <= 0), while 30.00 gets PIN_ONLINE.
     */
    private void determineCvm() {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        if (signatureRequired) {
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
            runSignatureStep();
        } else {
            Log.t("PaymentUsMagstripeChargeWorkflow", "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());
            // The options are fetched for the payment details' own scheme and current source,
            // which may have been switched to MAGNETIC_STRIPE during the service-code checks.
            final BigDecimal noCvmLimit = getConfiguration().getProcessingOptionsContainer().getOptions(paymentDetails.getScheme(), paymentDetails.getSource()).getNoCvmLimit();
            if (transaction.getAmount().compareTo(noCvmLimit) <= 0) {
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
            } else {
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
            }
            runSignatureStep();
        }
    }

    /**
     * With signatureRequired false, control goes straight to requestOnlinePin; otherwise an online
     * fragment with a DCC selection listener runs first, and only its success continues to
     * requestOnlinePin while an abort ends the transaction as shopper-aborted.
     */
    private void runSignatureStep() {
        if (!signatureRequired) {
            requestOnlinePin();
        } else {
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
    }

    private void requestOnlinePin() {
        Log.t("PaymentUsMagstripeChargeWorkflow", "getOnlinePin");
        // When the detailed verification method is not a PIN method (the NONE or SIGNATURE set
        // earlier), PIN entry is skipped and authorization starts at once.
        if (!getCVMDetailed().isPin()) {
            Log.t("PaymentUsMagstripeChargeWorkflow", "no PIN required, continuing with execute");
            executeAuthorization();
            return;
        }

        // PIN is required here but the accessory cannot take one, so the card is refused with
        // CARD_NOT_SUPPORTED instead of authorizing without the PIN.
        if (!PaymentWorkflowHelper.isPinReady(transaction.getAccessory())) {
            Log.t("PaymentUsMagstripeChargeWorkflow", "accessory does not support online pin");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }
        Log.t("PaymentUsMagstripeChargeWorkflow", "online pin required, requesting now");

        // Outcomes of the PIN fragment: entry continues to authorization, cancel aborts, failure
        // errors the transaction, and bypass switches the method to SIGNATURE before authorizing,
        // so handlePendingPayment later asks for a signature.
        workflowFragment = getFragmentFactory().createOnlinePinFragment(transaction, this, false, new TransactionResultAdapter() {
            @Override
            public void success() {
                executeAuthorization();
            }

            @Override
            public void cancel() {
                abortTransaction();
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }

            @Override
            public void bypass() {
                Log.d("PaymentUsMagstripeChargeWorkflow",
                        "pin bypassed by user, now falling back to signature");
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                executeAuthorization();
            }
        });
        workflowFragment.start();
    }

    private void executeAuthorization() {
        Log.t("PaymentUsMagstripeChargeWorkflow", "execute");

        // The state moves to IN_PAYMENT before the execute fragment starts, and later steps move
        // it to POST_PAYMENT.
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        // Routes the authorization result: approved shows the completion prompt and returns
        // success, decline voids, pending goes on to the signature, identification or finalize
        // steps, and both offline and general failures error the transaction with the reported
        // error. A replaced transaction is ignored.
        this.workflowFragment = getFragmentFactory().createExecuteFragment(transaction, this, transactionProcessor, new TransactionResultAdapter() {
            @Override
            public void approved() {
                showCompletionStatus();
            }

            @Override
            public void decline() {
                voidTransaction();
            }

            @Override
            public void pending() {
                handlePendingPayment();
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
            public void replaced(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {

            }
        });
        this.workflowFragment.start();
    }

    /**
     * Picks exactly one post-authorization step, in priority order: signature first, then customer
     * identification, otherwise finalize directly.
     */
    private void handlePendingPayment() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if (getCVMDetailed().requiresSignature()) {
            requestSignature();
        } else if (PaymentWorkflowHelper.requiresCustomerIdentification(transaction)) {
            requestIdentification();
        } else {
            finalizeTransaction();
        }
    }

    private void requestSignature() {
        Log.t("PaymentUsMagstripeChargeWorkflow", "requestSignature");
        this.workflowFragment = getFragmentFactory().createSignatureFragment(transaction, this, abstractImageHelper, new VerificationListener() {
            @Override
            public void success(boolean verified) {
                Log.t("PaymentUsMagstripeChargeWorkflow", "signature verified=" + verified);

                // An unverified signature records a TRANSACTION_ABORTED error on the transaction
                // before aborting as merchant-aborted, so the error is in place for whatever reads
                // it after the abort.
                if (verified) {
                    finalizeTransaction();
                } else {
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant");
                    transaction.setError(error);
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                }
            }
        }, new TransactionResultAdapter() {
            @Override
            public void failure(MposError error) {
                voidTransaction();
            }
        });
        this.workflowFragment.start();
    }

    private void requestIdentification() {
        Log.t("PaymentUsMagstripeChargeWorkflow", "requestIdentification");
        this.workflowFragment = getFragmentFactory().createReceiptFragment(transaction, this, new VerificationListener() {
            @Override
            public void success(boolean verified) {
                // An identification step that is not verified voids the transaction with the
                // card-or-terminal-declined code, while any fragment failure voids it without a
                // code.
                if (verified) {
                    finalizeTransaction();
                } else {
                    voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                }
            }
        }, new TransactionResultAdapter() {
            @Override
            public void failure(MposError error) {
                voidTransaction();
            }
        });
        this.workflowFragment.start();
    }


    /**
     * Reached from the signature and identification steps or directly from handlePendingPayment;
     * setting POST_PAYMENT again is harmless when handlePendingPayment has already set it.
     */
    private void finalizeTransaction() {
        Log.t("PaymentUsMagstripeChargeWorkflow", "finalize");

        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        this.workflowFragment = getFragmentFactory().createFinalizeFragment(transaction, this, transactionProcessor, new TransactionResultAdapter() {
            @Override
            public void approved() {
                returnSuccess();
            }

            @Override
            public void decline() {
                // A decline at finalization returns failure with the transaction's stored error,
                // while a fragment failure calls errorTransaction without passing the reported
                // error.
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                errorTransaction();
            }
        });
        this.workflowFragment.start();
    }

    private void showCompletionStatus() {
        PaymentAccessory accessory = transaction.getAccessory();

        // The amount is formatted with the accessory's locale, not the workflow's, so the prompt
        // matches the terminal's display language.
        String formattedAmount = new CurrencyWrapper(transaction.getCurrency(), accessory.getLocale()).formatAmountAndCurrency(transaction.getAmount());

        // The completion prompt receives the status-detail code, transaction type, workflow and
        // formatted amount as arguments; success is returned only after the prompt succeeds, and a
        // prompt failure turns an approved authorization into a terminal error.
        PaymentWorkflowHelper.showStatusCodePromptWithArgs(accessory, new GenericOperationSuccessFailureListener() {
            public void promptSucceeded(Accessory accessory, LocalizationPrompt localizationPrompt) {
                returnSuccess();
            }

            public void promptFailed(Accessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                promptFailed((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object localizationPrompt) {
                promptSucceeded((Accessory) accessory, (LocalizationPrompt) localizationPrompt);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow(), formattedAmount);
    }

    /**
     * True only when the processing-options behaviors include the US magstripe merchant
     * credit/debit selection flag; the result is passed to the merchant fragment in
     * startCardholderVerification.
     */
    private boolean requiresCreditDebitSelection() {
        ProcessingOptionsContainer container = getConfiguration().getProcessingOptionsContainer();
        return container.getBehaviors().contains(ProcessingOptions.Behavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT);
    }
}
