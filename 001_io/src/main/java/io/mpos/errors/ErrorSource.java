package io.mpos.errors;

/**
 * The coarse origin of an {@link MposError}; each {@link ErrorType} names one.
 */
public enum ErrorSource {
	UNKNOWN,
	PARAMETER,
	ACCESSORY,
	TRANSACTION,
	SERVER,
	SDK,
	INTERNAL
}
