package io.mpos.transactions;

/**
 * Outcome of looking up the DCC offer for a card.
 */
public enum DccLookupStatus {
	UNKNOWN,
	SUCCESSFUL,
	SAME_CURRENCY,
	NOT_SUCCESSFUL
}
