package io.mpos.transactions;

/**
 * Whether a transaction goes to the backend right away or is stored for a later batch.
 */
public enum TransactionMode {
	ONLINE,
	OFFLINE
}
