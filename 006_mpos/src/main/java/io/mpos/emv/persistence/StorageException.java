package io.mpos.emv.persistence;

/**
 * Thrown by a {@link RecordStore}; the result tells which operation failed and why.
 */
public class StorageException extends Exception {

    public enum Result {
        INVALID_PARAMETER,
        NOT_FOUND,
        INSERT_FAILED,
        READ_FAILED,
        UPDATE_FAILED,
        DELETE_FAILED
    }

    private final Result result;

    public StorageException(Result result, String message) {
        super(message);
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
