package io.mpos.transactionprovider;

/**
 * A {@link BasicTransactionProcessListener} that also hears when the new transaction was
 * registered.
 */
public interface BasicTransactionProcessWithRegistrationListener extends BasicTransactionProcessListener, RegisteringTransactionProcessListener {
}
