/*
 * Runs once the first processing prompt from internalStart has been displayed. On success it
 * starts card processing on the accessory with QuickChipCardProcessingListener as the callbacks,
 * and on failure it errors the transaction.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.transactions.TransactionStatusDetailsCodes;

/* package */ final class QuickChipFailureListener implements GenericOperationSuccessFailureListener  {

    private QuickChipIccWorkflow workflow;

    /* package */ QuickChipFailureListener(QuickChipIccWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationFailure(Object identifier, MposError mposError) {
        // A display failure ends the transaction before any card processing starts.
        workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
    }

    @Override
    public void onOperationSuccess(Object identifier, Object data) {
        PaymentAccessory accessory = workflow.transaction.getAccessory();

        // The counter stays null when the accessory has no whitelist accessory, and
        // startTransaction then receives null.
        Integer transactionCounter = null;
        WhitelistAccessory whitelistAccessory = accessory.getWhitelistAccessory();
        if (whitelistAccessory != null) {
            transactionCounter = whitelistAccessory.getTransactionCounter();
        }

        accessory.getCardProcessingModule().startTransaction(workflow.transaction, new QuickChipCardProcessingListener(workflow), transactionCounter);
    }
}
