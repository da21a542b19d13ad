/*
 * Lists transaction kinds; isRefund is true for REFUND alone and false for the seven others,
 * CREDIT included.
 */
package io.mpos.transactions;

public enum TransactionType {
	UNKNOWN, CHARGE, REFUND, PREAUTHORIZE, CREDIT, ACTIVATION, BALANCE_INQUIRY, CASHOUT;

	public final boolean isRefund() {
		switch(this) {
		case REFUND:
			return true;
			
		case UNKNOWN:
		case CHARGE:
		case PREAUTHORIZE:
		case CREDIT:
		default:
			return false;
		}
	}
}
