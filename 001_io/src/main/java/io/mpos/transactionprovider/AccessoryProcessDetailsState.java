package io.mpos.transactionprovider;

/**
 * The coarse state of an accessory process (connect, update, disconnect).
 */
public enum AccessoryProcessDetailsState {
	CREATED,
	CONNECTING_TO_ACCESSORY,
	UPDATING_ACCESSORY,
	DISCONNECTING_FROM_ACCESSORY,
	COMPLETED,
	ABORTED,
	FAILED
}
