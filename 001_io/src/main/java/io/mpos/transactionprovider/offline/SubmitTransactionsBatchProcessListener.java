package io.mpos.transactionprovider.offline;

/**
 * Hears the end of submitting the stored offline transactions.
 */
public interface SubmitTransactionsBatchProcessListener {

    void onCompleted(SubmitTransactionsBatchProcessDetails details);
}
