/*
 * Decides whether currency conversion (DCC) is offered for the transaction and records the
 * outcome. execute runs a chain of checks in order: DCC not available, contactless without
 * cardholder verification, unsupported scheme, and the chip issuer country's currency matching the
 * transaction currency. Each check that matches writes a DccStatusDetails and ends with
 * callback.success(). Otherwise it shows a processing prompt, asks the TransactionOperations
 * service for a DCC choice, copies the lookup result into the shared DCC details and, on a
 * successful lookup, lets the shopper choose on the accessory. Only success is ever called on the
 * callback, so the caller reads the outcome from the status details; onActionResponse and reset do
 * nothing.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.DccCallback;
import io.mpos.workflow.callbacks.SuccessCallback;
import io.mpos.workflow.card.CardWorkflowConstants;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.CountryWrapper;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagIssuerCountryCode;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public final class RequestDccPaymentWorkflow extends TransactionWorkflow {
    final DefaultTransaction transaction;
    final TransactionOperations dccService;
    final SuccessCallback callback;
    /**
     * Cast from the transaction's DCC details in the constructor; every status, rate and lookup
     * result this workflow produces is written into this object.
     */
    final DefaultDccDetails dccDetails;
    /**
     * Cast from the transaction's payment details; read for source, verification method, scheme
     * and chip data.
     */
    private final DefaultPaymentDetails paymentDetails;
    private final CardWorkflowConstants helper;

    public RequestDccPaymentWorkflow(final DefaultTransaction transaction, final TransactionOperations transactionOperations, final SuccessCallback callback, final CardWorkflowConstants cardWorkflowConstants) {
        this.transaction = transaction;
        this.dccService = transactionOperations;
        this.callback = callback;
        this.helper = cardWorkflowConstants;
        // Both casts need the transaction to hold DefaultDccDetails and DefaultPaymentDetails,
        // otherwise construction throws ClassCastException.
        this.dccDetails = (DefaultDccDetails)this.transaction.getDccDetails();
        this.paymentDetails = (DefaultPaymentDetails)this.transaction.getPaymentDetails();
    }

    /**
     * The workflow is driven entirely by listener callbacks, so transaction action responses are
     * not used.
     */
    @Override
    public final void onActionResponse(final TransactionAction transactionAction, final TransactionActionResponse transactionActionResponse) {
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void execute() {
        if (this.dccDetails.getStatus() == DccStatus.NOT_AVAILABLE) {
            this.dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            this.callback.success();
            return;
        }
        // A contactless payment whose detailed customer verification is NONE gets no conversion
        // offer.
        if (this.paymentDetails.sourceIsNfc()) {
            if (this.paymentDetails.getCustomerVerificationDetailed() == PaymentDetailsCustomerVerificationDetailed.NONE) {
                this.dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
                this.callback.success();
                return;
            }
        }
        // The card's scheme must be in the DCC details' supported scheme list; for example, a
        // scheme missing from that list ends here with NOT_AVAILABLE.
        if (!this.dccDetails.getSupportedSchemes().contains(this.paymentDetails.getScheme())) {
            this.dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            this.callback.success();
            return;
        }
        // Stays UNKNOWN when the card has no chip data or no issuer country tag is found, so the
        // same-currency check below then matches only if the transaction currency is UNKNOWN as
        // well.
        Currency arqcCurrency = Currency.UNKNOWN;
        if (this.paymentDetails.sourceHasIccData()) {
            final PaymentDetails paymentDetails = this.transaction.getPaymentDetails();
            final PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)paymentDetails);
            final TlvObject[] dataArqc = paymentDetailsIccWrapper.getDataArqc();
            final PrimitiveTlv firstPrimitiveItemInArray;
            // The issuer country code tag is searched in the ARQC data; its string value is parsed
            // as a decimal number (for example "0840" becomes 840) and mapped to a currency. A
            // value that is not a decimal number makes Integer.parseInt throw
            // NumberFormatException, which execute does not catch.
            if ((firstPrimitiveItemInArray = TLVHelper.findFirstPrimitiveItemInArray(TagIssuerCountryCode.TAG_BYTES, dataArqc)) != null) {
                final String valueAsString = TagIssuerCountryCode.wrap(firstPrimitiveItemInArray).getValueAsString();
                arqcCurrency = CountryWrapper.currencyForCountryIsoNumber(Integer.parseInt(valueAsString));
            }
            // When the card's home currency equals the transaction currency, no lookup is made and
            // the result is NOT_APPLIED_SAME_CURRENCY.
            if (arqcCurrency == this.transaction.getCurrency()) {
                this.dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
                this.callback.success();
                return;
            }
        }
        final AbstractPaymentAccessory accessory = this.transaction.getAccessory();
        Log.d("RequestDccPaymentWorkflowFragment", "showing pending message");
        // The lookup starts only after the processing prompt is shown. If the prompt cannot be
        // shown, the status becomes ERROR_DCC_QUERY_CLIENT and the payment continues without
        // conversion.
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationFailure(final Object o, final MposError mposError) {
                RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                RequestDccPaymentWorkflow.this.callback.success();
            }

            @Override
            public final void onOperationSuccess(final Object o, final Object o2) {
                Log.d("RequestDccPaymentWorkflowFragment", "executing dcc lookup");
                // The service answers through DccCallback, either with a new transaction and DCC
                // details or with skipped().
                RequestDccPaymentWorkflow.this.dccService.requestDccChoice(RequestDccPaymentWorkflow.this.transaction, new DccCallback() {
                    @Override
                    public final void success(final Transaction newTransaction, final DccDetails dccDetails) {
                        final DefaultDccDetails defaultDccDetails;
                        // The returned details are cast to DefaultDccDetails because the lookup
                        // status is read from that type.
                        Log.d("RequestDccPaymentWorkflowFragment", String.format("received lookup status: %s", (defaultDccDetails = (DefaultDccDetails)dccDetails).getLookupStatus()));
                        // The values are copied into this workflow's own DCC details before
                        // branching, so every later branch, including the shopper's choice, sees
                        // the rate, converted amount, currency and markup.
                        RequestDccPaymentWorkflow.this.dccDetails.setRate(dccDetails.getRate());
                        RequestDccPaymentWorkflow.this.dccDetails.setConvertedAmount(dccDetails.getConvertedAmount());
                        RequestDccPaymentWorkflow.this.dccDetails.setConvertedCurrency(dccDetails.getConvertedCurrency());
                        RequestDccPaymentWorkflow.this.dccDetails.setMarkup(dccDetails.getMarkup());
                        RequestDccPaymentWorkflow.this.dccDetails.setDccLookupStatus(defaultDccDetails.getLookupStatus());
                        // Switches on the lookup status just copied, not on the one in the
                        // service's details object.
                        switch (RequestDccPaymentWorkflow.this.dccDetails.getLookupStatus()) {
                            case SUCCESSFUL: {
                                Log.d("RequestDccPaymentWorkflowFragment", "showing DCC on accessory");
                                // The accessory shows the offer for the transaction returned by
                                // the service. Choosing converted gives APPLIED, while original,
                                // timeout and abort all give NOT_APPLIED_BY_SHOPPER, and a failure
                                // gives ERROR_DCC_QUERY_CLIENT.
                                RequestDccPaymentWorkflow.this.transaction.getAccessory().getInteractionModule().requestDccSelection((DefaultTransaction)newTransaction, new DccSelectionRequestListener() {
                                    @Override
                                    public final void originalSelected(final Transaction transaction) {
                                        Log.d("RequestDccPaymentWorkflowFragment", "original data selected");
                                        RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                                        RequestDccPaymentWorkflow.this.callback.success();
                                    }

                                    @Override
                                    public final void convertedSelected(final Transaction transaction) {
                                        Log.d("RequestDccPaymentWorkflowFragment", "converted data selected");
                                        RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.APPLIED);
                                        RequestDccPaymentWorkflow.this.callback.success();
                                    }

                                    @Override
                                    public final void timeout(final Transaction transaction) {
                                        // A timeout is recorded the same way as the shopper
                                        // refusing conversion.
                                        Log.d("RequestDccPaymentWorkflowFragment", "timeout");
                                        RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                                        RequestDccPaymentWorkflow.this.callback.success();
                                    }

                                    @Override
                                    public final void aborted(final Transaction transaction) {
                                        Log.d("RequestDccPaymentWorkflowFragment", "user aborted");
                                        RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                                        RequestDccPaymentWorkflow.this.callback.success();
                                    }

                                    @Override
                                    public final void failure(final Transaction transaction, final MposError mposError) {
                                        Log.d("RequestDccPaymentWorkflowFragment", String.format("failure with an error %s", mposError.toString()));
                                        RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                                        RequestDccPaymentWorkflow.this.callback.success();
                                    }
                                });
                                // Returns without calling the callback; the selection listener
                                // above calls it once the shopper has chosen.
                                return;
                            }
                            // The server found no difference in currency, so conversion is
                            // recorded as not applied for that reason.
                            case SAME_CURRENCY: {
                                RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
                                RequestDccPaymentWorkflow.this.callback.success();
                                return;
                            }
                            // The lookup did not produce an offer, so DCC is marked not available
                            // rather than as an error.
                            case NOT_SUCCESSFUL: {
                                RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
                                RequestDccPaymentWorkflow.this.callback.success();
                                return;
                            }
                            // An unknown lookup status is treated as a client-side query error.
                            case UNKNOWN: {
                                RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                                RequestDccPaymentWorkflow.this.callback.success();
                                break;
                            }
                            default: {
                            }
                        }
                    }

                    @Override
                    public final void skipped() {
                        // A skipped lookup is recorded as a client query error, and the lookup
                        // status is forced to UNKNOWN because no lookup result was copied.
                        RequestDccPaymentWorkflow.this.dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                        RequestDccPaymentWorkflow.this.dccDetails.setDccLookupStatus(DccLookupStatus.UNKNOWN);
                        RequestDccPaymentWorkflow.this.callback.success();
                    }
                });
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }
}
