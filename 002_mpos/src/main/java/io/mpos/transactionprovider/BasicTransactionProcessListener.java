package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

/**
 * Basic listener interface for progressing a transaction (e.g. during refunds).
 */
public interface BasicTransactionProcessListener {

    /**
     * This method returns information regarding the status of the transaction processing.
     * Clients of a transaction process should add a TransactionProcessListener to each process immediately after
     * creation, otherwise they may miss important information.
     *
     * @param process an instance of the transaction process
     * @param transaction the transaction processed
     * @param details instance of {@link TransactionProcessDetails} with further information regarding the status
     *                of the transaction processing
     */
    void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails details);

    /**
     * This method is called when the transaction has been completed, either successfully or not. It provides
     * information on the state the transaction is currently found in.
     *
     * @param process an instance of the transaction process
     * @param transaction an instance of the transaction processed
     * @param details instance of {@link TransactionProcessDetails} with further information regarding the status
     *                of the transaction processing
     */
    void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails details);

}
