package io.mpos.transactions;

/**
 * The result of one check of card-not-present data (CVV, AVS street, AVS zip code).
 */
public enum TransactionVerificationResult {
	UNKNOWN,
	PASSED,
	NOT_PASSED,
	NOT_CHECKED
}
