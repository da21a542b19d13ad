package io.mpos.transactionprovider;

/**
 * A {@link TransactionProcessListener} that also hears when the new transaction was registered.
 */
public interface TransactionProcessWithRegistrationListener extends TransactionProcessListener, RegisteringTransactionProcessListener {
}
