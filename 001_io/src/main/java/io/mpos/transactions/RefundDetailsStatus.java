package io.mpos.transactions;

/**
 * Whether and how far a transaction can still be refunded.
 */
public enum RefundDetailsStatus {
	UNKNOWN,
	NON_REFUNDABLE,
	REFUNDABLE_PARTIAL_AND_FULL,
	REFUNDABLE_FULL_ONLY,
	REFUNDED
}
