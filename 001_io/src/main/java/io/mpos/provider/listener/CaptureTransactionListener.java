/*
 * One outcome pair for a capture. Both callbacks carry the TransactionParameters, but only the
 * approval also gets a Transaction.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Callbacks for the outcome of a capture.
 */
public interface CaptureTransactionListener extends MposListener {
    void onCaptureTransactionApproved(TransactionParameters transactionParameters, Transaction transaction);
    /**
     * A failure gets the error and no Transaction object.
     */
    void onCaptureTransactionFailure(TransactionParameters transactionParameters, MposError error);
}
