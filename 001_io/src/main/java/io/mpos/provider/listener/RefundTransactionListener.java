/*
 * Three refund outcomes. Approved and declined carry only the Transaction, while failure carries
 * the parameters, the error and a Transaction as well.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Callbacks for the outcome of a refund.
 */
public interface RefundTransactionListener extends MposListener {
    void onRefundTransactionApproved(Transaction transaction);
    void onRefundTransactionDeclined(Transaction transaction);
    void onRefundTransactionFailure(TransactionParameters transactionParameters, MposError error, Transaction transaction);
}
