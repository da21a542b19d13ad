package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

/**
 * A listener that hears when the new transaction of a process was registered.
 */
public interface RegisteringTransactionProcessListener {

    void onRegistered(TransactionProcess process, Transaction transaction);
}
