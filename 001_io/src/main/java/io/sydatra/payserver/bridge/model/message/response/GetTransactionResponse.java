/*
 * Holds the single TransactionData found by the lookup. The field is null until setTransaction is
 * called, and toString delegates to that object's own toString.
 */
package io.sydatra.payserver.bridge.model.message.response;

import io.sydatra.payserver.bridge.model.message.transaction.TransactionData;

/**
 * The transaction that was looked up.
 */
public class GetTransactionResponse {
    private TransactionData transaction;

    public TransactionData getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionData transaction) {
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        return "GetTransactionResponse{" +
                "transaction=" + transaction +
                '}';
    }
}
