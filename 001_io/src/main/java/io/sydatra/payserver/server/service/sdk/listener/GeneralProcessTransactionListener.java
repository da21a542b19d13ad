/*
 * Callbacks a transaction process reports to: status changes while it runs, then its completion.
 */
package io.sydatra.payserver.server.service.sdk.listener;

import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactions.Transaction;

/**
 * Progress and result of a transaction process.
 */
public interface GeneralProcessTransactionListener {
    /**
     * Receives the transaction and its process details each time the status changes.
     */
    void onStatusChanged(Transaction transaction, TransactionProcessDetails transactionProcessDetails, boolean abortable);

    void onCompleted(Transaction transaction, TransactionProcessDetails transactionProcessDetails);
}
