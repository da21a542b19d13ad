/*
 * Names the states a transaction process can report, from creation through accessory and
 * card-input waits to its outcomes.
 */
package io.mpos.transactionprovider;

public enum TransactionProcessDetailsState {

	CREATED,
	CONNECTING_TO_ACCESSORY,
	PREPARING,
	INITIALIZING_TRANSACTION,
	WAITING_FOR_CARD_PRESENTATION,
	WAITING_FOR_CARD_REMOVAL,
	WAITING_FOR_CARD_DATA_INPUT,
	WAITING_FOR_ADDRESS_INPUT,
	WAITING_FOR_SCAN,
	PROCESSING,
	APPROVED,
	ACCEPTED,
	DECLINED,
	ABORTED,
	FAILED,
	NOT_REFUNDABLE,
	INCONCLUSIVE;

	/**
	 * True only for the seven outcomes APPROVED through INCONCLUSIVE; every waiting or working
	 * state returns false.
	 */
	public final boolean isFinal() {
		switch (this) {
		case APPROVED:
		case ACCEPTED:
		case DECLINED:
		case ABORTED:
		case FAILED:
		case NOT_REFUNDABLE:
		case INCONCLUSIVE:
			return true;
		default:
			return false;
		}
	}
	
}
