package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.shared.transactions.actionresponse.TransactionActionDccSelectionResponse;

/**
 * The currency (original or converted) the consumer selected on the accessory.
 */
public interface InteractionDccSelectionListener {

    void success(Accessory accessory, TransactionActionDccSelectionResponse.Selected selected);
}
