package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;

/**
 * The account type (credit or debit) the consumer selected on the accessory.
 */
public interface InteractionCreditDebitSelectionListener {

    void success(Accessory accessory, TransactionActionCreditDebitSelectionResponse.Type type);

    void aborted(Accessory accessory);

    void failure(Accessory accessory, MposError error);
}
