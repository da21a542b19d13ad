package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Callbacks for the registration of a transaction with the backend.
 */
public interface TransactionRegisterListener extends MposListener {
    void onTransactionRegisterSuccess(Transaction transaction);
    void onTransactionRegisterFailure(MposError error);
}
