package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The outcome of aborting the transaction on the accessory.
 */
public interface CardProcessingAbortTransactionListener {

    void success(PaymentAccessory accessory, Transaction transaction);

    void failure(PaymentAccessory accessory, Transaction transaction, MposError error);
}
