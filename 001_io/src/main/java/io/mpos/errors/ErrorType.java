/*
 * Maps each error case to a category from ErrorSource and a fixed string key, so callers can group
 * failures by source and report them by key. The constructor builds each constant once and stores
 * the pair in two final fields, which two final getters expose. Nothing is changed after
 * construction.
 */
package io.mpos.errors;

/**
 * Each key is the constant name in PascalCase, and SDK stays upper case, so
 * SDK_RESOURCES_NOT_FOUND gives "SDKResourcesNotFound"; new constants here follow the same
 * pattern.
 */
public enum ErrorType {
	// Unknown
	UNKNOWN(ErrorSource.UNKNOWN, "Unknown"),

	// Parameter
	PARAMETER_MISSING(ErrorSource.PARAMETER, "ParameterMissing"),
	PARAMETER_INVALID(ErrorSource.PARAMETER, "ParameterInvalid"),

	// Accessory
	ACCESSORY_NOT_FOUND(ErrorSource.ACCESSORY, "AccessoryNotFound"),
	ACCESSORY_NOT_CONNECTED(ErrorSource.ACCESSORY, "AccessoryNotConnected"),
	ACCESSORY_ALREADY_CONNECTED(ErrorSource.ACCESSORY, "AccessoryAlreadyConnected"),
	ACCESSORY_ALREADY_DISCONNECTED(ErrorSource.ACCESSORY, "AccessoryAlreadyDisconnected"),
	ACCESSORY_BUSY(ErrorSource.ACCESSORY, "AccessoryBusy"),
	ACCESSORY_NOT_WHITELISTED(ErrorSource.ACCESSORY, "AccessoryNotWhitelisted"),
	ACCESSORY_DEACTIVATED(ErrorSource.ACCESSORY, "AccessoryDeactivated"),
	ACCESSORY_REQUIRES_UPDATE(ErrorSource.ACCESSORY, "AccessoryRequiresUpdate"),
	ACCESSORY_REQUIRES_RESTART(ErrorSource.ACCESSORY, "AccessoryRequiresRestart"),
	ACCESSORY_BATTERY_LOW(ErrorSource.ACCESSORY, "AccessoryBatteryLow"),
	ACCESSORY_TAMPERED(ErrorSource.ACCESSORY, "AccessoryTampered"),
	ACCESSORY_ERROR(ErrorSource.ACCESSORY, "AccessoryError"),

	// Accessory Component
	ACCESSORY_COMPONENT_NOT_FOUND(ErrorSource.ACCESSORY, "AccessoryComponentNotFound"),
	ACCESSORY_COMPONENT_PRINTER_BUSY(ErrorSource.ACCESSORY, "AccessoryComponentPrinterBusy"),
	ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT(ErrorSource.ACCESSORY, "AccessoryComponentPrinterPaperLowOrOut"),
	ACCESSORY_COMPONENT_PRINTER_COVER_OPEN(ErrorSource.ACCESSORY, "AccessoryComponentPrinterCoverOpen"),

	// Transaction
	TRANSACTION_SESSION_NOT_FOUND(ErrorSource.TRANSACTION, "TransactionSessionNotFound"),
	TRANSACTION_REFERENCE_NOT_FOUND(ErrorSource.TRANSACTION, "TransactionReferenceNotFound"),
	TRANSACTION_INVALID(ErrorSource.TRANSACTION, "TransactionInvalid"),
	TRANSACTION_BUSY(ErrorSource.TRANSACTION, "TransactionBusy"),
	TRANSACTION_NO_LONGER_ABORTABLE(ErrorSource.TRANSACTION, "TransactionNoLongerAbortable"),
	/**
	 * Declined and aborted share the TRANSACTION source, so code that must tell them apart has to
	 * compare constants or keys, not sources.
	 */
	TRANSACTION_DECLINED(ErrorSource.TRANSACTION, "TransactionDeclined"),
	TRANSACTION_ABORTED(ErrorSource.TRANSACTION, "TransactionAborted"),
	TRANSACTION_ERROR(ErrorSource.TRANSACTION, "TransactionError"),
	TRANSACTION_ACTION_ERROR(ErrorSource.TRANSACTION, "TransactionActionError"),

	// Server
	SERVER_TIMEOUT(ErrorSource.SERVER, "ServerTimeout"),
	SERVER_UNAVAILABLE(ErrorSource.SERVER, "ServerUnavailable"),
	SERVER_AUTHENTICATION_FAILED(ErrorSource.SERVER, "ServerAuthenticationFailed"),
	SERVER_PINNING_WITH_REMOTE_FAILED(ErrorSource.SERVER, "ServerPinningWithRemoteFailed"),
	SERVER_INVALID_RESPONSE(ErrorSource.SERVER, "ServerInvalidResponse"),
	SERVER_ERROR(ErrorSource.SERVER, "ServerError"),
	SERVER_UNKNOWN_USERNAME(ErrorSource.SERVER, "ServerUnknownUsername"),
	SERVER_OFFLINE_BATCH_MALFORMED(ErrorSource.SERVER, "ServerOfflineBatchMalformed"),

	// SDK
	SDK_RESOURCES_NOT_FOUND(ErrorSource.SDK, "SDKResourcesNotFound"),
	SDK_RESOURCES_MODIFIED(ErrorSource.SDK, "SDKResourcesModified"),
	SDK_CONFIGURATION_MISSING(ErrorSource.SDK, "SDKConfigurationMissing"),
	SDK_FEATURE_NOT_ENABLED(ErrorSource.SDK, "SDKFeatureNotEnabled"),

	// Internal
	INTERNAL_INCONSISTENCY(ErrorSource.INTERNAL, "InternalInconsistency");

	/**
	 * Set once in the constructor and final, so a constant's category never changes.
	 */
	private final ErrorSource mErrorSource;
	/**
	 * Kept apart from name(), so renaming a constant leaves the reported key unchanged.
	 */
	private final String mKey;

	/**
	 * Enum constructors are implicitly private, so these pairs can only come from the constant
	 * list above.
	 */
	ErrorType(ErrorSource errorSource, String key) {
		mErrorSource = errorSource;
		mKey = key;
	}

	/**
	 * Final, so no constant with its own body can override the stored source.
	 */
	public final ErrorSource getErrorSource() {
		return mErrorSource;
	}

	/**
	 * Final for the same reason, so the key returned always matches what the constructor stored.
	 */
	public final String getKey() {
		return mKey;
	}
}
