package io.mpos.payment.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

/**
 * Payment Workflow that aborts the current transaction at the card processing module of the accessory and then
 * signals the result to the controller.
 */
public class AbortCardWorkflow extends AbstractPaymentWorkflow {

    /**
     * Creates the card transaction abortion workflow.
     * 
     * @param transaction
     *            valid transaction stub
     * @param provider
     *            valid default provider instance
     * @param controller
     *            a valid workflow callback handler
     */
    public AbortCardWorkflow(DefaultTransaction transaction, DefaultProvider provider, EmptyWorkflowCallback controller) {
        // No accessory handler is passed; this workflow only talks to the card processing module
        // of the transaction's accessory.
        super(transaction, provider, null, controller);
    }

    /**
     * Kicks off the card transaction abortion workflow.
     **/
    @Override
    public void start() {
        abortCardTransaction();
    }

    /*
     * Implementation Details:
     * 
     * The abortTransaction call returns with one of 'success' or 'failure', responsibility is to just
     * propagate this return state.
     */
    private void abortCardTransaction() {
        // Once abort() has been called, the card module is never contacted, so neither finish nor
        // fail reaches the controller.
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        this.transaction.getAccessory().getCardProcessingModule()
                .abortTransaction(this.transaction, new CardProcessingAbortTransactionListener() {

            @Override
            public void success(PaymentAccessory accessory, Transaction transaction) {
                // The qualified this reaches the workflow's finish(), which itself stays silent if
                // the workflow was aborted in the meantime.
                AbortCardWorkflow.this.finish();
            }

            @Override
            public void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
                AbortCardWorkflow.this.fail(error);
            }
        });

    }

}
