package io.mpos.offline.store;

/**
 * Thrown by a {@link DocumentStore}; the error code tells which operation failed and why.
 */
public class StoreException extends Exception {

    public enum ErrorCode {
        INVALID_PARAMETER,
        NOT_FOUND,
        INSERT_FAILED,
        READ_FAILED,
        UPDATE_FAILED,
        DELETE_FAILED
    }

    private final ErrorCode errorCode;

    public StoreException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
