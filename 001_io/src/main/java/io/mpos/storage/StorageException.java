package io.mpos.storage;

/**
 * Thrown when a {@link DataStore} cannot open, read or write its items. The kind tells the
 * storages which error to report.
 */
public class StorageException extends Exception {

    public enum Kind {
        InvalidParameter,
        DataNotFound,
        InternalInconsistency,
        UnknownError,
        BadFormat,
        CannotLockStorage
    }

    private final Kind kind;

    public StorageException(String message) {
        this(Kind.UnknownError, message);
    }

    public StorageException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }
}
