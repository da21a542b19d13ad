/*
 * Wraps the list of TransactionData matches. The list reference is stored as given, and the field
 * is null, not empty, until setTransactions is called.
 */
package io.sydatra.payserver.bridge.model.message.response;

import io.sydatra.payserver.bridge.model.message.transaction.TransactionData;

import java.util.List;

/**
 * The transactions that matched the query.
 */
public class QueryTransactionsResponse {
    private List<TransactionData> transactions;

    public List<TransactionData> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<TransactionData> transactions) {
        this.transactions = transactions;
    }

    /**
     * Prints every transaction through its own toString, so a large result gives a long string.
     */
    @Override
    public String toString() {
        return "QueryTransactionsResponse{" +
                "transactions=" + transactions +
                '}';
    }
}
