/*
 * Lists transaction statuses; isFinal marks the six outcome values.
 */
package io.mpos.transactions;

public enum TransactionStatus {
	UNKNOWN, INITIALIZED, PENDING, ACCEPTED, APPROVED, DECLINED, ERROR, ABORTED, INCONCLUSIVE;

	/**
	 * UNKNOWN, INITIALIZED and PENDING return false; all other values return true.
	 */
	public final boolean isFinal() {
		switch (this) {
		case APPROVED:
		case ACCEPTED:
		case DECLINED:
		case ERROR:
		case ABORTED:
		case INCONCLUSIVE:
			return true;
		case UNKNOWN:
		case INITIALIZED:
		case PENDING:
		default:
			return false;
		}
	}
}
