package io.mpos.provider.listener;

import io.mpos.errors.MposError;

/**
 * Callbacks for sending the customer receipt of a transaction.
 */
public interface SendCustomerReceiptListener extends MposListener {
    void onCustomerReceiptSendSuccess(String transactionIdentifier);
    void onCustomerReceiptSendFailure(String transactionIdentifier, MposError error);
}
