package io.mpos.transactions;

/**
 * The kind of a refund transaction.
 */
public enum RefundTransactionCode {
	UNKNOWN,
	PARTIAL_CAPTURE,
	REFUND_BEFORE_CLEARING,
	REFUND_AFTER_CLEARING
}
