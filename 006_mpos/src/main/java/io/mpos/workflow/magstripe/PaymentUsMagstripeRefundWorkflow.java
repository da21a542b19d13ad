/*
 * Runs a refund for a swiped magnetic-stripe card as a chain of asynchronous steps, where each
 * callback starts the next step. The steps are a processing prompt, scheme resolution from the
 * masked account number, service-code checks, an optional merchant step, the choice of cardholder
 * verification, an optional DCC step, an optional online PIN entry, execution and a closing status
 * prompt. A check that rejects the card ends the chain through returnFallback with a
 * card-detection state, and prompt or fragment failures end it through errorTransaction. The noCvm
 * field links the steps: it is set before determineCvm runs and read again in runDccWorkflow to
 * decide whether DCC runs. Each fragment is stored in workflowFragment before it is started.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.core.TransactionService;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.ProcessingOptions;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.transactions.callbacks.TransactionStatusListener;

import java.math.BigDecimal;
import java.util.Locale;

public class PaymentUsMagstripeRefundWorkflow extends PaymentWorkflow {

    // true: no cardholder verification and the DCC step runs; false: verification follows the no-CVM limit
    private boolean noCvm;

    public PaymentUsMagstripeRefundWorkflow(TransactionService transactionService, Configuration configuration, Locale overriddenLocale,
                                            DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory) {
        super(transactionService, configuration, overriddenLocale, transaction, fragmentFactory);
        // The flow assumes no verification until the merchant step reports completion.
        noCvm = true;
    }

    @Override
    protected void internalStart() {
        Log.t("PaymentUsMagstripeRefundWorkflow", "starting...");
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        showProcessingPrompt();
    }

    private void showProcessingPrompt() {
        // The card checks start only after the reader confirms that the prompt is displayed. A
        // display failure ends the refund as a terminal error.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void onPromptShown(Accessory accessory, LocalizationPrompt prompt) {
                checkCardSupport();
            }

            public void onPromptFailed(Accessory accessory, MposError e) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, e);
            }

            // The generic listener passes untyped values, so they are cast and routed to the typed
            // handlers. This gives both callback paths the same outcome.
            @Override
            public void onOperationFailure(Object accessory, MposError e) {
                onPromptFailed((Accessory) accessory, e);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                onPromptShown((Accessory) accessory, (LocalizationPrompt) prompt);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
    }

    private void checkCardSupport() {
        Log.i("PaymentUsMagstripeRefundWorkflow", "card was resolved to: " + transaction.getPaymentDetails().getScheme() + ", now evaluating if supported");
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        String maskedAccountNumber = wrapper.getMagstripeInformation().getMaskedAccountNumber();

        // The scheme is resolved twice from the same masked number, first with the flag true and
        // then with false. The first result is kept only if it is allowed for the card's source
        // and co-branding is supported. The second result only needs to be allowed. Scheme and
        // scheme name are written before each check because the checks read the scheme back from
        // the payment details.
        PaymentDetailsScheme credit = CardHelper.schemeForAccountNumber(maskedAccountNumber, true);
        paymentDetails.setScheme(credit);
        wrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(credit));

        if (processingOptionsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource())
                && processingOptionsContainer.supportsCoBranding(paymentDetails.getScheme(), paymentDetails.getSource())) {
            checkServiceCode();
            return;
        }

        PaymentDetailsScheme debit = CardHelper.schemeForAccountNumber(maskedAccountNumber, false);
        paymentDetails.setScheme(debit);
        wrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(debit));
        if (processingOptionsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource())) {
            checkServiceCode();
            return;
        }

        // If neither result passes, the scheme written last stays on the details and the workflow
        // falls back with CARD_NOT_SUPPORTED.
        Log.i("PaymentUsMagstripeRefundWorkflow", "card is not supported, reverting back");
        returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
    }

    private void checkServiceCode() {
        MagstripeInformation info = (new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails())).getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsSchemesContainer helper = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());

        Log.t("PaymentUsMagstripeRefundWorkflow", "checking service code availability");
        // A card without a service code cannot be evaluated, so another card is requested.
        if (info.getServiceCode() == null) {
            Log.i("PaymentUsMagstripeRefundWorkflow", "no service code found on card, other card required");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }
        Log.t("PaymentUsMagstripeRefundWorkflow", "service code is " + info.getServiceCode().toString());

        Log.t("PaymentUsMagstripeRefundWorkflow", "checking for icc on card");
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        // A chip card is sent back for insertion only when this swipe is not already a chip
        // fallback and ICC is an allowed source. Otherwise the swipe continues.
        if (info.getServiceCode().serviceCodeIndicatesChipPresent() && !paymentDetails.isFallback()
                && processingOptionsContainer.isSourceAllowed(PaymentDetailsSource.ICC)) {
            Log.i("PaymentUsMagstripeRefundWorkflow", "card has a chip, insert required");
            returnFallback(CardDetectionState.INSERT_REQUIRED);
            return;
        }

        Log.t("PaymentUsMagstripeRefundWorkflow", "checking for good/services");
        // The goods-and-services bit is enforced only when the scheme does not limit service-code
        // checks. When the scheme limits them, a card without that bit still passes.
        if (!helper.isMagstripeLimitServiceCodeChecks() && !info.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
            Log.i("PaymentUsMagstripeRefundWorkflow", "goods/services are not allowed");
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            return;
        }

        // A swipe flagged as fallback whose service code shows no chip is re-marked as pure
        // magstripe. This also changes the source that determineCvm uses to look up the no-CVM
        // limit.
        if (!info.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
            Log.i("PaymentUsMagstripeRefundWorkflow", "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }

        handleOnlinePinSupport();
    }

    private void handleOnlinePinSupport() {
        // The merchant step runs only when the reader can take an online PIN and the transaction
        // auto-captures. A pending result means no verification, and a completed result means
        // verification decided by the limit. Without this step, noCvm is forced to true.
        if (PaymentWorkflowHelper.isPinReady(transaction.getAccessory()) && transaction.isAutoCapture()) {
            boolean merchantSelection = requiresMerchantCardSelection();
            workflowFragment = getFragmentFactory().createMerchantFragment(transaction, merchantSelection, this, new TransactionStatusListener() {
                @Override
                public void onPending() {
                    noCvm = true;
                    determineCvm();
                }

                @Override
                public void onCompleted() {
                    noCvm = false;
                    determineCvm();
                }

                @Override
                public void onStatusDetails(TransactionStatusDetailsCodes status) {
                    // A status-details result voids the transaction with that code and the chain
                    // does not continue.
                    voidTransaction(status);
                }

                @Override
                public void onError(MposError mposError) {
                    errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
                }
            });
            workflowFragment.start();
        } else {
            Log.t("PaymentUsMagstripeRefundWorkflow", "accessory doesn't support online PIN");
            noCvm = true;
            determineCvm();
        }
    }

    private void determineCvm() {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails)transaction.getPaymentDetails();

        // Example: with noCvm false, a limit of 25.00 and an amount of 25.00, compareTo returns 0,
        // so verification is NONE. At 25.01 it is PIN_ONLINE. Every branch goes on to
        // runDccWorkflow.
        if (noCvm) {
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
            runDccWorkflow();
        } else {
            Log.t("PaymentUsMagstripeRefundWorkflow", "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());
            // The limit is read from the processing options for the scheme and source as they
            // stand after the service-code checks.
            BigDecimal noCvmLimit = getConfiguration().getProcessingOptionsContainer().getOptions(paymentDetails.getScheme(), paymentDetails.getSource()).getNoCvmLimit();

            if (transaction.getAmount().compareTo(noCvmLimit) <= 0) {
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                runDccWorkflow();
            }  else {
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                runDccWorkflow();
            }
        }

    }

    private void runDccWorkflow() {
        // DCC is offered only when noCvm is true. After a completed merchant step DCC is skipped,
        // even when the amount was under the limit and verification was set to NONE.
        if (!noCvm) {
            requestOnlinePin();
            return;
        }
        Log.t("PaymentUsMagstripeRefundWorkflow", "start dcc workflow");
        workflowFragment = getFragmentFactory().createOnlineFragment(transaction, transactionProcessor, new DccSelectionListener() {

            @Override
            public void success() {
                requestOnlinePin();
            }

            @Override
            public void aborted() {
                // A shopper abort during DCC ends the refund with ABORTED_SHOPPER_ABORTED and no
                // PIN is requested.
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }

        });
        workflowFragment.start();
    }

    private void requestOnlinePin() {
        Log.t("PaymentUsMagstripeRefundWorkflow", "getOnlinePin");

        // Whether a PIN is entered depends on the detailed verification set in determineCvm, which
        // is read back through getCVMDetailed. NONE goes straight to execution.
        if (!getCVMDetailed().isPin()) {
            Log.t("PaymentUsMagstripeRefundWorkflow", "no PIN required, continuing with execute");
            executeTransaction();
        } else {
            // If a PIN is required but the reader cannot take it online, the card is treated as
            // unsupported and the refund does not run without a PIN.
            if (!PaymentWorkflowHelper.isPinReady(transaction.getAccessory())) {
                Log.t("PaymentUsMagstripeRefundWorkflow", "accessory does not support online pin");
                returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            } else {
                Log.t("PaymentUsMagstripeRefundWorkflow", "online pin required, requesting now");
                workflowFragment = getFragmentFactory().createOnlinePinFragment(transaction, this, false, new TransactionResultAdapter() {

                    @Override
                    public void success() {
                        executeTransaction();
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
                        // Bypass is not accepted for this refund; it ends the transaction as an
                        // internal inconsistency error.
                        Log.d("PaymentUsMagstripeRefundWorkflow", "PIN bypass triggered, but now allowed");
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR,
                                new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "PIN bypass was triggered but not enabled"));
                    }
                });
                workflowFragment.start();
            }
        }
    }

    private void executeTransaction() {
        Log.t("PaymentUsMagstripeRefundWorkflow", "execute");
        // The workflow state moves to IN_PAYMENT before the execute fragment runs.
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        workflowFragment = getFragmentFactory().createExecuteFragment(transaction, this, transactionProcessor, new TransactionResultAdapter() {

            @Override
            public void approved() {
                finishTransaction(true);
            }

            @Override
            public void pending() {
                // Only approved and declined are final outcomes here. A pending status or a
                // replaced transaction is reported as an invalid server status, quoting the status
                // code of this transaction or of the replaced original.
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_TRANSACTION_STATUS, new DefaultMposError(ErrorType.SERVER_ERROR, String.format("The server returned with status %s during execute", transaction.getStatusDetails().getCode())));
            }

            @Override
            public void decline() {
                finishTransaction(false);
            }

            @Override
            public void unableToGoOnline(MposError error) {
                // A failure to go online and an execution failure both pass the received error
                // through unchanged.
                errorTransaction(error);
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(error);
            }

            @Override
            public void replaced(DefaultTransaction original, DefaultTransaction replacement) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_TRANSACTION_STATUS, new DefaultMposError(ErrorType.SERVER_ERROR, String.format("The server returned with status %s during execute", original.getStatusDetails().getCode())));
            }
        });
        workflowFragment.start();
    }

    private void finishTransaction(final boolean approved) {
        // The outcome is returned only after the completion prompt is shown. An approved refund
        // whose prompt fails to display is therefore reported as a terminal error, not as a
        // success.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void onPromptShown(Accessory accessory, LocalizationPrompt prompt) {
                if (approved) {
                    returnSuccess();
                } else {
                    // A decline returns a failure that carries the error recorded on the
                    // transaction.
                    returnFailure(transaction.getError());
                }
            }

            public void onPromptFailed(Accessory accessory, MposError e) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, e);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError e) {
                onPromptFailed((Accessory) accessory, e);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                onPromptShown((Accessory) accessory, (LocalizationPrompt) prompt);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow());
    }

    private boolean requiresMerchantCardSelection() {
        // Merchant credit/debit selection is required only when the processing options list this
        // US magstripe behavior. The result is passed to the merchant fragment.
        return getConfiguration().getProcessingOptionsContainer().getBehaviors().contains(ProcessingOptions.Behavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT);
    }




}
