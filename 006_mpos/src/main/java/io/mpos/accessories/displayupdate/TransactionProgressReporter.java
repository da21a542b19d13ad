/*
 * Forwards transaction progress to a payment accessory through PaymentWorkflowHelper: PIN entry
 * state, contactless indicator state and localized prompts. Prompt display results go to one
 * shared listener that only logs them, so callers get no success or failure signal back.
 */
package io.mpos.accessories.displayupdate;

import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ContactlessIndicatorState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Transaction;

public class TransactionProgressReporter  {
    private static final String TAG = "TransactionProgressReporter";

    /**
     * Shared by every instance; it only writes a trace log line, so a failed prompt display is
     * never passed back to the caller.
     */
    private static final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> ignoreResults = new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {


        @Override
        public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
            Log.t(TAG,"success");
        }

        @Override
        public void onOperationFailure(Accessory accessory, MposError error) {
            Log.t(TAG,"failure");
        }
    };


    /**
     * Passes the PIN information straight through; no state is kept in this reporter.
     */
    public void reportPinInformation(PaymentAccessory paymentAccessory, DefaultPinInformation pinInformation) {
        PaymentWorkflowHelper.postPinInformationUpdate(paymentAccessory, pinInformation);
    }

    /**
     * Passes the indicator state straight through to the accessory.
     */
    public void reportContactlessIndicatorState(PaymentAccessory paymentAccessory, ContactlessIndicatorState contactlessIndicatorState) {
        PaymentWorkflowHelper.postContactlessIndicatorUpdate(paymentAccessory, contactlessIndicatorState);
    }

    public void report(PaymentAccessory paymentAccessory, Transaction transaction, LocalizationPrompt prompt) {
        // A null transaction yields an empty amount text; otherwise the amount is formatted with
        // the transaction's own currency.
        String amounttext = transaction == null ? "" : new CurrencyWrapper(transaction.getCurrency()).formatAmountAndCurrency(transaction.getAmount());
        PaymentWorkflowHelper.displayPrompt(paymentAccessory, ignoreResults, prompt, amounttext);
    }
}
