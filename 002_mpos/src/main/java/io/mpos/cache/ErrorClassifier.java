/*
 * Sorts MposError types into two overlapping groups: SERVER_TIMEOUT is in both, SERVER_UNAVAILABLE
 * is only retryable, SERVER_ERROR and SERVER_INVALID_RESPONSE are only recoverable, and every
 * other type is in neither.
 */
package io.mpos.cache;

import io.mpos.errors.MposError;

public class ErrorClassifier {

    public static boolean isRetryableError(MposError error) {
        switch(error.getErrorType()) {
            case SERVER_TIMEOUT:
            case SERVER_UNAVAILABLE:
                return true;
            default:
                return false;
        }
    }

    public static boolean isRecoverableServerError(MposError error) {
        switch(error.getErrorType()) {
            case SERVER_TIMEOUT:
            case SERVER_ERROR:
            case SERVER_INVALID_RESPONSE:
                return true;
            default:
                return false;
        }
    }
}
