/*
 * Receives a lookup's outcome: the resulting transaction on success, or an error.
 */
package io.mpos.workflow.card;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionResultCallback  {


        void onTransactionSuccess(Transaction transaction);

        void onTransactionFailure(MposError error);

}
