package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The outcome of continuing the transaction on the accessory.
 */
public interface CardProcessingContinueTransactionListener {

    void success(PaymentAccessory accessory, Transaction transaction);

    void failure(PaymentAccessory accessory, Transaction transaction, MposError error);
}
