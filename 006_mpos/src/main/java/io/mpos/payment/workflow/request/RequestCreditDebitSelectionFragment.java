/*
 * Asks the shopper on the terminal to choose credit or debit, and ends this merchant workflow step
 * with the answer. The step moves the transaction into the awaiting-selection state and posts a
 * waiting text to the accessory. It then gives a listener to the accessory's interaction module.
 * That listener turns the shopper's choice, a module failure or a shopper abort into the base
 * class's notify calls.
 */
package io.mpos.payment.workflow.request;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.transactions.callbacks.TransactionStatusListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public class RequestCreditDebitSelectionFragment extends MerchantWorkflowFragment {
    public RequestCreditDebitSelectionFragment(DefaultTransaction transaction, TransactionStatusListener listener) {
        super(transaction, listener);
    }

    @Override
    public void start() {
        askCreditDebitSelection();
    }

    private void askCreditDebitSelection() {
        // A step that is already aborted must not touch the transaction or the terminal again, so
        // it returns here without making any notify call.
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        Log.t("RequestCreditDebitSelectionShopperPaymentWorkflowFragment", "asking shopper for credit/debit selection via terminal");

        PaymentAccessory accessory = transaction.getAccessory();
        // The state is set before the prompt and the request, so status listeners see the awaiting
        // state while the shopper decides.
        transaction.propagateStateChange(TransactionState.AWAITING_CREDIT_DEBIT_SELECTION);
        PaymentWorkflowHelper.postTextUpdate(accessory, LocalizationPrompt.WAITING_FOR_CREDIT_DEBIT_SELECTION, null, transaction.getType());

        // This call does not deliver the result itself; the outcome arrives later through the
        // listener callbacks below.
        accessory.getInteractionModule().requestCreditDebitSelection(new InteractionCreditDebitSelectionListener() {
            @Override
            public void success(Accessory accessory, TransactionActionCreditDebitSelectionResponse.Type type) {
                Log.t("RequestCreditDebitSelectionShopperPaymentWorkflowFragment", "shopper selected : " + type);
                // A CREDIT choice ends this step as cancelled (pending). Any other type completes it.
                if (type == TransactionActionCreditDebitSelectionResponse.Type.CREDIT) {
                    notifyCancelled();
                } else {
                    notifyCompleted();
                }
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                // A module error is passed to the workflow unchanged.
                notifyError(error);
            }

            @Override
            public void aborted(Accessory accessory) {
                // A shopper abort is reported as a status detail code, not as an error or a
                // cancellation.
                notifyStatusDetails(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }
        });
    }
}
