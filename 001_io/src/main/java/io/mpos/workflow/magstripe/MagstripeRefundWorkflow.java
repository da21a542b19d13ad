/*
 * Runs a magnetic-stripe refund on the transaction's payment accessory. It cancels the display
 * idle timeout, clears the customer verification method, marks the transaction as awaiting
 * execution and shows the processing-refund prompt. Once the prompt succeeds, the scheme, the
 * service code, the chip indicator and the goods/services indicator are checked in that order, and
 * the first failing check ends the workflow in a fallback with a card-detection state. A card that
 * passes every check runs the DCC workflow and then an ExecuteTransactionFragment, whose callbacks
 * end the workflow in success, void or error.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.workflow.callbacks.SuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.accessories.Accessory;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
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

import java.util.Locale;

/**
 * Only internalStart is overridden, and all of its work continues asynchronously inside accessory
 * listeners and transaction callbacks.
 */
public final class MagstripeRefundWorkflow extends PaymentWorkflow {

    public MagstripeRefundWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }

    @Override
    protected final void internalStart() {
        // Held in a final local so the nested anonymous listeners and callbacks can reach the
        // workflow's members directly.
        final MagstripeRefundWorkflow workflow = this;

        // make sure that there is no display timeout that may interrupt the workflow while it proceeds.
        workflow.transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        // The cast requires the transaction's payment details to be DefaultPaymentDetails; any
        // other type throws a ClassCastException here.
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) workflow.transaction.getPaymentDetails();

        // reset the customer verification method
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        AbstractPaymentAccessory accessory = workflow.transaction.getAccessory();

        // The state changes to AWAITING_EXECUTION before the prompt is shown, so it is already set
        // whichever way the prompt completes.
        workflow.transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        // Nothing further runs until one of these listener methods fires; a failed prompt ends the
        // workflow as a terminal error.
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override public final void onOperationFailure(Accessory module, MposError error) {
                workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }

            @Override public final void onOperationSuccess(Accessory module, LocalizationPrompt result) {

                // The options and payment details are read again when the prompt completes, so the
                // checks below see their values at that moment.
                ProcessingOptionsContainer operationsContainer = workflow.getConfiguration().getProcessingOptionsContainer();
                DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) workflow.transaction.getPaymentDetails();

                // decide what to do next depending on the service code

                // if the card is not supported, fall back
                if (!operationsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource())) {
                    // The scheme is checked together with its source, so the same scheme can pass
                    // for one source and fail for another.
                    Log.i("PaymentMagstripeRefundWorkflow", "card is not supported, reverting back");
                    workflow.returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
                    return;
                }

                // The wrapper exposes the stripe data, and its service code drives every remaining
                // check.
                PaymentDetailsMagstripeWrapper magstripePaymentDetailsWrapper = new PaymentDetailsMagstripeWrapper(workflow.transaction.getPaymentDetails());
                MagstripeInformation magstripeInformation = magstripePaymentDetailsWrapper.getMagstripeInformation();

                Log.t("PaymentMagstripeRefundWorkflow", "checking service code availability");
                // The null check must come first, because each later check calls methods on the
                // service code.
                if (magstripeInformation.getServiceCode() == null) {
                    // no service code on the card, let the user use another card
                    Log.i("PaymentMagstripeRefundWorkflow", "no service code found on card, other card required");
                    workflow.returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
                    return;
                }

                Log.t("PaymentMagstripeRefundWorkflow", "checking for icc on card");
                // An insert is demanded only when all three conditions hold. For example, a chip
                // card swiped on its first attempt with ICC allowed gets INSERT_REQUIRED, while
                // the same card with isFallback true goes on to the goods/services check.
                if (magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() &&
                        !paymentDetails.isFallback() &&
                        operationsContainer.isSourceAllowed(PaymentDetailsSource.ICC)) {
                    // This card is a chip card, insert required
                    Log.i("PaymentMagstripeRefundWorkflow", "card has a chip, insert required");
                    workflow.returnFallback(CardDetectionState.INSERT_REQUIRED);
                    return;
                }

                Log.t("PaymentMagstripeRefundWorkflow", "checking for good/services");
                // Only a card whose service code allows goods and services reaches the DCC and
                // execution path; any other card falls through to the fallback below.
                if (magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
                    // a card without a chip can't be a chip fallback, so treat it as pure magstripe
                    if (!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
                        // The source is corrected before DCC starts, so the executed transaction
                        // carries MAGNETIC_STRIPE instead of a fallback source.
                        Log.i("PaymentMagstripeRefundWorkflow", "card does not have a chip but we thought this was a magstripe" +
                                " fallback; setting to pure magstripe instead");
                        ((DefaultPaymentDetails) workflow.transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
                    }
                    // everything ok, proceed
                    workflow.startDccWorkflow(new SuccessCallback() {
                        public final void success() {
                            // IN_PAYMENT is set only after the DCC workflow reports success.
                            workflow.updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
                            // The fragment is stored in workflowFragment before execute is called
                            // on it below, so the field refers to the running fragment.
                            workflow.workflowFragment = new ExecuteTransactionFragment(workflow.transaction, workflow, new TransactionCallbacks() {
                                public final void approved() {

                                    // POST_PAYMENT is set before the state change to
                                    // AWAITING_COMPLETION and before the status display.
                                    workflow.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

                                    // transaction successful
                                    workflow.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

                                    AbstractPaymentAccessory accessory = workflow.transaction.getAccessory();

                                    // The approved status code and the refund flag are shown; both
                                    // listener outcomes call returnSuccess, so a display failure
                                    // does not change the approved result.
                                    PaymentWorkflowHelper.displayStatusCode(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                                        @Override
                                        public void onOperationSuccess(Accessory module, LocalizationPrompt result) {
                                            workflow.returnSuccess();
                                        }

                                        @Override
                                        public void onOperationFailure(Accessory module, MposError error) {
                                            // The display error is dropped here because the
                                            // transaction itself was already approved.
                                            workflow.returnSuccess();
                                        }
                                    }, LocalizationPrompt.COMPLETED_WITH_STATUS, workflow.transaction.getStatusDetails().getCode(), workflow.transaction.getType().isRefund());
                                }

                                public final void pending() {
                                    // A pending answer is not expected in this flow and is turned
                                    // into an error with ERROR_SERVER_INVALID_RESPONSE.
                                    workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server response indicated an invalid state"));
                                }

                                // A replaced transaction takes no action and leaves the workflow
                                // state as it is.
                                public final void replaced(DefaultTransaction originalTransaction, DefaultTransaction replacedTransaction) {
                                    // nothing to do
                                }

                                public final void decline() {
                                    // A decline voids the transaction with
                                    // DECLINED_CARD_OR_TERMINAL_DECLINED instead of raising an
                                    // error.
                                    workflow.voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);

                                }

                                public final void unableToGoOnline(MposError error) {
                                    // The status code is derived from the error and the
                                    // transaction by getStatusDetailsCodeForServerError, the same
                                    // mapping used for failure below.
                                    workflow.errorTransaction(workflow.getStatusDetailsCodeForServerError(error, workflow.transaction), error);
                                }

                                public final void failure(MposError error) {
                                    workflow.errorTransaction(workflow.getStatusDetailsCodeForServerError(error, workflow.transaction), error);
                                }
                            });
                            // Execution starts only after every callback is in place.
                            workflow.workflowFragment.execute();
                        }
                    });
                    // The return keeps the accepted card from reaching the goods/services fallback
                    // below.
                    return;
                }
                // This point is reached only when a service code is present, no chip insert is
                // required and goods/services are not allowed.
                Log.i("PaymentMagstripeRefundWorkflow", "goods/services are not allowed");
                // goods/services are not allowed, try another card
                workflow.returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
            }
        }, LocalizationPrompt.PROCESSING_REFUND);
    }

}
