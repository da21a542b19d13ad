package io.mpos.transactions;

/**
 * Whether the tip of a transaction can still be adjusted.
 */
public enum TipAdjustStatus {
	UNKNOWN,
	ADJUSTABLE,
	NOT_ADJUSTABLE,
	ADJUSTED
}
