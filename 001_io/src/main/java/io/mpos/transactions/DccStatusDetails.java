package io.mpos.transactions;

/**
 * Why a dynamic currency conversion was or was not applied.
 */
public enum DccStatusDetails {
	NOT_AVAILABLE,
	NOT_APPLIED,
	NOT_APPLIED_SAME_CURRENCY,
	NOT_APPLIED_BY_SHOPPER,
	ERROR_DCC_QUERY_CLIENT,
	APPLIED
}
