/*
 * Classifies an MposError by its ErrorType: isTransient and isServerError answer yes or no, and
 * toStatusDetailsCode maps server-side types onto TransactionStatusDetailsCodes with a
 * caller-supplied fallback. All three are stateless static switches over the enum.
 */
package io.mpos.utils;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public class ErrorUtils {
    /**
     * Only the server timeout and unavailability types count as transient; for example
     * SERVER_ERROR returns false here but true from isServerError.
     */
    public static boolean isTransient(MposError error) {
        // A null error throws NullPointerException here, and a null type throws from the switch.
        ErrorType errorType = error.getErrorType();
        switch (errorType) {
            case SERVER_TIMEOUT:
            case SERVER_UNAVAILABLE:
                return true;
            // These listed types, and any ErrorType constant not named in this switch, fall
            // through to default and return false, so a further transient type needs its own case
            // above.
            case UNKNOWN:
            case PARAMETER_MISSING:
            case PARAMETER_INVALID:
            case ACCESSORY_NOT_FOUND:
            case ACCESSORY_NOT_CONNECTED:
            case ACCESSORY_ALREADY_CONNECTED:
            case ACCESSORY_ALREADY_DISCONNECTED:
            case ACCESSORY_BUSY:
            case ACCESSORY_NOT_WHITELISTED:
            case ACCESSORY_DEACTIVATED:
            case ACCESSORY_REQUIRES_UPDATE:
            case ACCESSORY_BATTERY_LOW:
            case ACCESSORY_TAMPERED:
            case ACCESSORY_ERROR:
            case ACCESSORY_COMPONENT_NOT_FOUND:
            case ACCESSORY_COMPONENT_PRINTER_BUSY:
            case ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT:
            case ACCESSORY_COMPONENT_PRINTER_COVER_OPEN:
            case TRANSACTION_SESSION_NOT_FOUND:
            case TRANSACTION_REFERENCE_NOT_FOUND:
            case TRANSACTION_INVALID:
            case TRANSACTION_BUSY:
            case TRANSACTION_NO_LONGER_ABORTABLE:
            case TRANSACTION_DECLINED:
            case TRANSACTION_ABORTED:
            case TRANSACTION_ERROR:
            case TRANSACTION_ACTION_ERROR:
            case SERVER_AUTHENTICATION_FAILED:
            case SERVER_PINNING_WITH_REMOTE_FAILED:
            case SERVER_ERROR:
            case SERVER_INVALID_RESPONSE:
            case SERVER_OFFLINE_BATCH_MALFORMED:
            case SERVER_UNKNOWN_USERNAME:
            case SDK_RESOURCES_NOT_FOUND:
            case SDK_RESOURCES_MODIFIED:
            case SDK_CONFIGURATION_MISSING:
            case SDK_FEATURE_NOT_ENABLED:
            case INTERNAL_INCONSISTENCY:
            default:
                return false;
        }
    }

    /**
     * True for SERVER_TIMEOUT, SERVER_UNAVAILABLE, SERVER_INVALID_RESPONSE and SERVER_ERROR only;
     * other server types such as SERVER_AUTHENTICATION_FAILED and SERVER_UNKNOWN_USERNAME return
     * false.
     */
    public static boolean isServerError(MposError error) {
        ErrorType errorType = error.getErrorType();
        switch (errorType) {
            case SERVER_TIMEOUT:
            case SERVER_UNAVAILABLE:
            case SERVER_INVALID_RESPONSE:
            case SERVER_ERROR:
                return true;
            // Everything else, including constants not named here, reaches default and returns
            // false.
            case UNKNOWN:
            case PARAMETER_MISSING:
            case PARAMETER_INVALID:
            case ACCESSORY_NOT_FOUND:
            case ACCESSORY_NOT_CONNECTED:
            case ACCESSORY_ALREADY_CONNECTED:
            case ACCESSORY_ALREADY_DISCONNECTED:
            case ACCESSORY_BUSY:
            case ACCESSORY_NOT_WHITELISTED:
            case ACCESSORY_DEACTIVATED:
            case ACCESSORY_REQUIRES_UPDATE:
            case ACCESSORY_BATTERY_LOW:
            case ACCESSORY_TAMPERED:
            case ACCESSORY_ERROR:
            case ACCESSORY_COMPONENT_NOT_FOUND:
            case ACCESSORY_COMPONENT_PRINTER_BUSY:
            case ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT:
            case ACCESSORY_COMPONENT_PRINTER_COVER_OPEN:
            case TRANSACTION_SESSION_NOT_FOUND:
            case TRANSACTION_REFERENCE_NOT_FOUND:
            case TRANSACTION_INVALID:
            case TRANSACTION_BUSY:
            case TRANSACTION_NO_LONGER_ABORTABLE:
            case TRANSACTION_DECLINED:
            case TRANSACTION_ABORTED:
            case TRANSACTION_ERROR:
            case TRANSACTION_ACTION_ERROR:
            case SERVER_AUTHENTICATION_FAILED:
            case SERVER_PINNING_WITH_REMOTE_FAILED:
            case SERVER_OFFLINE_BATCH_MALFORMED:
            case SERVER_UNKNOWN_USERNAME:
            case SDK_RESOURCES_NOT_FOUND:
            case SDK_RESOURCES_MODIFIED:
            case SDK_CONFIGURATION_MISSING:
            case SDK_FEATURE_NOT_ENABLED:
            case INTERNAL_INCONSISTENCY:
            default:
                return false;
        }

    }

    /**
     * Unlisted types return defaultValue.
     */
    public static TransactionStatusDetailsCodes toStatusDetailsCode(ErrorType errorType, TransactionStatusDetailsCodes defaultValue) {
        // The switch has no default, so unmatched types leave it and reach the final return; a
        // null errorType throws NullPointerException instead of yielding the fallback.
        switch (errorType) {
            case SERVER_TIMEOUT:
                return TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT;
            case SERVER_UNAVAILABLE:
                return TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE;
            case SERVER_AUTHENTICATION_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED;
            case SERVER_PINNING_WITH_REMOTE_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED;
            // Both types share one code, so callers cannot tell them apart from the result.
            case SERVER_INVALID_RESPONSE:
            case SERVER_ERROR:
                return TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE;
            // A malformed offline batch maps to the pending-manual-review code, so
            // (SERVER_OFFLINE_BATCH_MALFORMED, anything) gives
            // ERROR_TRANSACTION_PENDING_MANUAL_REVIEW whatever fallback is passed.
            case SERVER_OFFLINE_BATCH_MALFORMED:
                return TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW;
        }
        // For example (ACCESSORY_BUSY, d) returns d unchanged, and d may itself be null.
        return defaultValue;
    }
}
