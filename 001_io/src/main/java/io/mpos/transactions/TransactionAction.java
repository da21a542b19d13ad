package io.mpos.transactions;

/**
 * An action a transaction asks the integrator to take before it goes on.
 */
public enum TransactionAction {
	CUSTOMER_SIGNATURE,
	CUSTOMER_IDENTIFICATION,
	APPLICATION_SELECTION,
	CREDIT_DEBIT_SELECTION,
	DCC_SELECTION
}
