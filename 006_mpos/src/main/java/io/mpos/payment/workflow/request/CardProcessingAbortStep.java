/*
 * Asks the accessory's card-processing module to abort the transaction and reports the module's
 * success or failure through onSuccess or onFailure. It does nothing when the step is already in
 * ABORT.
 */
package io.mpos.payment.workflow.request;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.payment.workflow.magstripe.PaymentWorkflowContext;

public class CardProcessingAbortStep extends AbstractWorkflowStep {

    public CardProcessingAbortStep(DefaultTransaction transaction, PaymentWorkflowContext context, TransactionResultAdapter listener) {
        super(transaction, context, listener);
    }

    @Override
    public void execute() {
        abortOnCardProcessing();
    }

    private void abortOnCardProcessing() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        // Unlike AbortStep, no prompt, no profiling and no service call happen here; the result
        // comes only from the module listener.
        this.transaction.getAccessory().getCardProcessingModule().abortTransaction(this.transaction, new CardProcessingAbortTransactionListener() {

            @Override
            public void success(PaymentAccessory accessory, Transaction transaction) {
                onSuccess();
            }

            @Override
            public void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
                onFailure(error);
            }

        });
    }

}
