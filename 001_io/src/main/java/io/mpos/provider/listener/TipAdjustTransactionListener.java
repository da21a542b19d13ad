/*
 * Same shape as the capture listener. Both callbacks carry the TransactionParameters, approval
 * adds the Transaction, and failure adds only the error.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Callbacks for the outcome of a tip adjustment.
 */
public interface TipAdjustTransactionListener extends MposListener {
    void onTipAdjustTransactionApproved(TransactionParameters transactionParameters, Transaction transaction);
    void onTipAdjustTransactionFailure(TransactionParameters transactionParameters, MposError error);
}
