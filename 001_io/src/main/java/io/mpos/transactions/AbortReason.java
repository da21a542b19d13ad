package io.mpos.transactions;

/**
 * Who or what ended a transaction early.
 */
public enum AbortReason {
	MERCHANT_ABORTED,
	USER_ABORTED,
	ACCESSORY_ERROR,
	ACCESSORY_NOT_WHITELISTED
}
