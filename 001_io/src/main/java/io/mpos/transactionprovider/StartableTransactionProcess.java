package io.mpos.transactionprovider;

/**
 * A transaction process that the provider creates first and then starts.
 */
public interface StartableTransactionProcess extends TransactionProcess {

    void start();
}
