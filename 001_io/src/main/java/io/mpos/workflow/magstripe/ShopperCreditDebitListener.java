/*
 * Receives the shopper's credit/debit choice from the accessory's interaction module and feeds it
 * back into the workflow. A choice sets creditSelected and continues with customer verification.
 * An accessory error voids the transaction, and a shopper abort aborts it with the shopper-aborted
 * status code.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.transactions.TransactionStatusDetailsCodes;

final class ShopperCreditDebitListener implements InteractionCreditDebitSelectionListener {

    private UsMagstripeWorkflow workflow;

    ShopperCreditDebitListener(UsMagstripeWorkflow workflow){
        this.workflow = workflow;
    }

    @Override
    public void success(Accessory accessory, TransactionActionCreditDebitSelectionResponse.Type type) {
        Log.t("USMagstripeWorkflow", "shopper selected : "+ type);
        // Any type other than CREDIT counts as debit, so the flag becomes false and
        // selectCustomerVerification takes the amount-limit and PIN path.
        this.workflow.creditSelected = type == TransactionActionCreditDebitSelectionResponse.Type.CREDIT;
        this.workflow.selectCustomerVerification();
    }

    @Override
    public void failure(Accessory accessory, MposError mposError) {
        this.workflow.voidTransaction();
    }

    @Override
    public void aborted(Accessory accessory) {
        this.workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
    }
}
