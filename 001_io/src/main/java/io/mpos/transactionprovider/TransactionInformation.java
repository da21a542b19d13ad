package io.mpos.transactionprovider;

/**
 * Information about the transaction that a process reports along with its state.
 */
public interface TransactionInformation {
}
