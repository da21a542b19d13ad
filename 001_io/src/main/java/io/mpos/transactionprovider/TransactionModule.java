/*
 * Declares transaction reads and receipt mailing that need no accessory; every method returns
 * nothing and reports its outcome only through the listener passed in.
 */
package io.mpos.transactionprovider;

/**
 * Transaction operations that need no accessory: look up, query, send receipts.
 */
public interface TransactionModule {

    void lookupTransaction(String transactionIdentifier, LookupTransactionListener listener);

    void queryTransactions(FilterParameters filterParameters, QueryTransactionsListener listener);

    /**
     * The sort direction, offset and limit given here come back unchanged in
     * QueryTransactionsListener.onCompleted, along with the results.
     */
    void queryTransactions(FilterParameters filterParameters, boolean sortingAscending, int offset, int limit,
                           QueryTransactionsListener listener);

    void sendCustomerReceiptForTransaction(String transactionIdentifier, String email, SendReceiptListener listener);
}
