/*
 * Decides whether to offer dynamic currency conversion for a transaction. When it does, it runs
 * the rate lookup and lets the shopper pick the original or the converted amount. start runs a
 * fixed sequence of local checks, and the first one that matches records a reason and exits. If
 * every check passes, a processing prompt is shown, then the transaction service returns the
 * conversion data, and a SUCCESSFUL lookup opens the accessory's selection screen. Almost every
 * path calls callback.success, and only a shopper abort calls callback.aborted. So the real
 * outcome is the DccStatusDetails value written into dccDetails, not which callback fires.
 */
package io.mpos.payment.workflow.request;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.core.TransactionService;
import io.mpos.provider.service.callback.TransactionReportCallback;
import io.mpos.payment.support.CardIssuerCurrencyResolver;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class RequestDccFragment extends WorkflowFragment {

    private final DefaultTransaction transaction;

    /**
     * The DCC details are cast from the transaction when the fragment is built. Every outcome of
     * this step, including rates and status details, is written into this object.
     */
    private final DefaultDccDetails dccDetails;

    private final TransactionService dccProcessor;

    private final DccSelectionListener callback;

    /**
     * This resolver and currencyResolver are both queried with resolveCurrency and compared with
     * the transaction currency. Either one may be null, which skips its check.
     */
    private final CardIssuerCurrencyResolver countryResolver;

    private final DefaultPaymentDetails paymentDetails;

    private final CardIssuerCurrencyResolver currencyResolver;

    /**
     * When false, contactless payments without cardholder verification are excluded from DCC.
     */
    private final boolean nfcAllowed;

    public RequestDccFragment(DefaultTransaction transaction, TransactionService dccProcessor, DccSelectionListener callback, CardIssuerCurrencyResolver countryResolver, boolean nfcAllowed, CardIssuerCurrencyResolver currencyResolver) {
        this.transaction = transaction;
        this.dccProcessor = dccProcessor;
        this.callback = callback;
        this.countryResolver = countryResolver;
        // These casts require the transaction to hold the default implementations of DCC and
        // payment details; any other type throws ClassCastException while the fragment is being
        // built.
        this.dccDetails = (DefaultDccDetails) transaction.getDccDetails();
        this.paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        this.nfcAllowed = nfcAllowed;
        this.currencyResolver = currencyResolver;
    }

    @Override
    public void start() {
        Log.d("RequestDccPaymentWorkflowFragment", "Starting DCC fragment now, evaluating options");

        // The checks run in this order and the first match wins. Each exit sets a reason and
        // reports success, so the payment goes on in its own currency.
        if (dccDetails.getStatus() == DccStatus.NOT_AVAILABLE) {
            Log.d("RequestDccPaymentWorkflowFragment", "Dcc not available, exiting fragment");
            dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            callback.success();
            return;
        }

        // Example: nfcAllowed false, an NFC source and a verification of NONE give NOT_AVAILABLE.
        // With nfcAllowed true, this check never excludes.
        if (!nfcAllowed && paymentDetails.sourceIsNfc() && paymentDetails.getCustomerVerificationDetailed() == PaymentDetailsCustomerVerificationDetailed.NONE) {
            Log.d("RequestDccPaymentWorkflowFragment", "Dcc not available for NFC NoCVM, exiting fragment");
            dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            callback.success();
            return;
        }

        // A card scheme missing from the supported schemes set ends the step with NOT_AVAILABLE.
        if (!dccDetails.getSupportedSchemes().contains(paymentDetails.getScheme())) {
            Log.d("RequestDccPaymentWorkflowFragment", "Dcc not enabled for scheme " + paymentDetails.getScheme() + ", exiting fragment");
            dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            callback.success();
            return;
        }

        // This only applies to cards with chip data. A resolved currency equal to the transaction
        // currency means conversion would change nothing, so the reason is
        // NOT_APPLIED_SAME_CURRENCY rather than NOT_AVAILABLE.
        if (paymentDetails.sourceHasIccData() && currencyResolver != null && currencyResolver.resolveCurrency(transaction.getPaymentDetails()) == transaction.getCurrency()) {
            Log.d("RequestDccPaymentWorkflowFragment", "Dcc not available for same application currency, exiting fragment");
            dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
            callback.success();
            return;
        }

        // This check uses the second resolver and gives the same outcome. It runs only when the
        // first currency check did not match.
        if (paymentDetails.sourceHasIccData() && countryResolver != null && countryResolver.resolveCurrency(transaction.getPaymentDetails()) == transaction.getCurrency()) {
            Log.d("RequestDccPaymentWorkflowFragment", "Dcc not available for same country currency, exiting fragment");
            dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
            callback.success();
            return;
        }

        showPendingMessage();
    }

    /**
     * The step ignores cancel requests and action responses. Its progress is driven only by the
     * prompt, lookup and selection callbacks below.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
    }

    private void showPendingMessage() {
        Log.d("RequestDccPaymentWorkflowFragment", "showing pending message");

        // A transaction flagged to be overwritten as a refund gets the refund prompt, whatever its
        // own type is.
        TransactionType type = transaction.isOverwriteTypeToRefund() ? TransactionType.REFUND : transaction.getType();

        // The lookup starts only after the prompt is confirmed as shown. A prompt failure skips
        // the lookup and records ERROR_DCC_QUERY_CLIENT, but still reports success, so the payment
        // continues unconverted.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void onPromptShown(Accessory accessory, LocalizationPrompt prompt) {
                executeDccLookup();
            }

            public void onPromptFailed(Accessory accessory, MposError error) {
                dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                callback.success();
            }

            @Override
            public void onOperationFailure(Object baseObj, MposError error) {
                // The generic callbacks cast their arguments and forward them to the typed helpers
                // above.
                onPromptFailed((Accessory)baseObj, error);
            }

            @Override
            public void onOperationSuccess(Object baseObj, Object resultObj) {
                onPromptShown((Accessory)baseObj, (LocalizationPrompt)resultObj);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION, type);

    }

    private void executeDccLookup() {
        Log.d("RequestDccPaymentWorkflowFragment", "executing dcc lookup");

        dccProcessor.reportTransaction(transaction, new TransactionReportCallback() {
            @Override
            public void success(Transaction _transaction, DccDetails _details) {
                // This local variable shadows the field, so the field is reached below through
                // RequestDccFragment.this.
                DefaultDccDetails dccDetails = ((DefaultDccDetails) _details);
                Log.d("RequestDccPaymentWorkflowFragment", String.format("received lookup status: %s", dccDetails.getLookupStatus()));

                // Rate, converted amount, converted currency and markup are copied one by one into
                // the fragment's own details before the status is evaluated.
                RequestDccFragment.this.dccDetails.setRate(_details.getRate());
                RequestDccFragment.this.dccDetails.setConvertedAmount(_details.getConvertedAmount());
                RequestDccFragment.this.dccDetails.setConvertedCurrency(_details.getConvertedCurrency());
                RequestDccFragment.this.dccDetails.setMarkup(_details.getMarkup());

                RequestDccFragment.this.dccDetails.setDccLookupStatus(dccDetails.getLookupStatus());

                // Lookup status mapping: SUCCESSFUL opens the shopper selection, SAME_CURRENCY
                // gives NOT_APPLIED_SAME_CURRENCY, NOT_SUCCESSFUL gives NOT_AVAILABLE, and UNKNOWN
                // gives ERROR_DCC_QUERY_CLIENT.
                switch (RequestDccFragment.this.dccDetails.getLookupStatus()) {
                    case SUCCESSFUL:
                        showDccSelection((DefaultTransaction) _transaction);
                        break;
                    case SAME_CURRENCY:
                        RequestDccFragment.this.dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
                        callback.success();
                        break;
                    case NOT_SUCCESSFUL:
                        RequestDccFragment.this.dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
                        callback.success();
                        break;
                    case UNKNOWN:
                        RequestDccFragment.this.dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                        callback.success();
                        break;
                }
            }

            @Override
            public void failure(Transaction _transaction, MposError _error) {
                // A service failure is treated like an UNKNOWN lookup. The lookup status is forced
                // to UNKNOWN, a client error is recorded, and the payment continues.
                RequestDccFragment.this.dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                RequestDccFragment.this.dccDetails.setDccLookupStatus(DccLookupStatus.UNKNOWN);
                callback.success();
            }
        });
    }

    private void showDccSelection(DefaultTransaction _transaction) {
        Log.d("RequestDccPaymentWorkflowFragment", "showing DCC on accessory");

        // The state change goes to the fragment's own transaction, while the selection screen
        // receives the transaction returned by the lookup.
        this.transaction.propagateStateChange(TransactionState.AWAITING_DCC_SELECTION);
        this.transaction.getAccessory().getInteractionModule().requestDccSelection(_transaction, new DccSelectionRequestListener() {
            @Override
            public void originalSelected(Transaction _transaction) {
                Log.d("RequestDccPaymentWorkflowFragment", "original data selected");
                dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                callback.success();
            }

            @Override
            public void convertedSelected(Transaction _transaction) {
                Log.d("RequestDccPaymentWorkflowFragment", "converted data selected");
                dccDetails.setStatusDetails(DccStatusDetails.APPLIED);
                callback.success();
            }

            @Override
            public void timeout(Transaction _transaction) {
                Log.d("RequestDccPaymentWorkflowFragment", "timeout");
                // A timeout is recorded the same way as the shopper choosing the original amount.
                dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                callback.success();
            }

            @Override
            public void aborted(Transaction transaction) {
                Log.d("RequestDccPaymentWorkflowFragment", "user aborted");
                dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                // This is the only path in the step that reports aborted instead of success.
                callback.aborted();
            }

            @Override
            public void failure(Transaction _transaction, MposError _error) {
                Log.d("RequestDccPaymentWorkflowFragment", String.format("failure with an error %s", _error.toString()));
                // A failure of the selection screen records a client error, yet the payment still
                // continues unconverted.
                dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                callback.success();
            }
        });
    }
}
