package io.mpos.transactions;

/**
 * Whether dynamic currency conversion was offered and applied to a transaction.
 */
public enum DccStatus {
	NOT_AVAILABLE,
	NOT_APPLIED,
	APPLIED;

	/**
	 * NOT_AVAILABLE and APPLIED keep their name; every other detail (declined, same currency,
	 * lookup error) means the conversion was offered but not applied.
	 */
	public static DccStatus fromStatusDetails(DccStatusDetails statusDetails) {
		if (statusDetails == null || statusDetails == DccStatusDetails.NOT_AVAILABLE) {
			return NOT_AVAILABLE;
		}
		if (statusDetails == DccStatusDetails.APPLIED) {
			return APPLIED;
		}
		return NOT_APPLIED;
	}
}
