/*
 * Callback set for a PIN entry request on a payment accessory; each method reports one outcome
 * together with the accessory and transaction. On success it receives the PIN block, KSN, current
 * working key and check value as raw byte arrays.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;

public interface CardProcessingRequestPINListener {

    void success(PaymentAccessory paymentAccessory, DefaultTransaction transaction, byte[] pinBlock, byte[] ksn, byte[] currentWorkingKey, byte[] checkValue);

    void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    void bypass(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

    void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError error);

    // The 001 generation's PIN entry reports no timeout of its own.
    default void timeout(PaymentAccessory paymentAccessory, DefaultTransaction transaction) { }

}
