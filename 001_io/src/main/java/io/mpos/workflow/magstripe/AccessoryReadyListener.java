/*
 * Runs once the reader has shown the processing prompt, and decides whether the swiped card's
 * scheme may be processed. It derives the scheme from the masked account number up to twice, first
 * with the flag true and then with it false, and stores each result on both the payment details
 * and the magstripe wrapper. The first scheme that processing options allow for the current source
 * hands control to MagstripeChargeWorkflow.validateMagstripeCard. If neither is allowed, the
 * workflow falls back with CARD_NOT_SUPPORTED, and a display failure ends the transaction with a
 * terminal error.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.transactions.TransactionStatusDetailsCodes;

final class AccessoryReadyListener implements GenericOperationSuccessFailureListener {

    private MagstripeChargeWorkflow workflow;

    AccessoryReadyListener(MagstripeChargeWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationSuccess(Object originalData, Object successData) {
        // Logs the scheme already on the payment details, before either lookup below replaces it.
        Log.i("PaymentMagstripeChargeWorkflow", "card was resolved to: " + workflow.transaction.getPaymentDetails().getScheme() + ", now evaluating if supported");

        ProcessingOptionsContainer processingOptionsContainer =
                workflow.getConfiguration().getProcessingOptionsContainer();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails)workflow.transaction.getPaymentDetails();
        PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        MagstripeInformation mi = wrapper.getMagstripeInformation();

        /* first try is with the flag set to true */
        paymentDetails.setScheme(CardHelper.schemeForAccountNumber(mi.getMaskedAccountNumber(), true));
        // Keeps the wrapper's scheme name in step with the scheme just set.
        wrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(paymentDetails.getScheme()));

        if (processingOptionsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource())) {
            workflow.validateMagstripeCard();
            return;
        }

        /* second try is with the flag set to false */
        paymentDetails.setScheme(CardHelper.schemeForAccountNumber(mi.getMaskedAccountNumber(), false));
        wrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(paymentDetails.getScheme()));

        // Reached only when the first scheme was refused; the second lookup overwrites the first,
        // so on fallback the payment details keep the scheme from this try.
        if (processingOptionsContainer.isSchemeAllowed(paymentDetails.getScheme(), paymentDetails.getSource())) {
            workflow.validateMagstripeCard();
            return;
        }

        Log.i("PaymentMagstripeChargeWorkflow", "card is not supported, reverting back");
        workflow.returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
    }

    @Override
    public void onOperationFailure(Object originalData, MposError error) {
        workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
    }
}
