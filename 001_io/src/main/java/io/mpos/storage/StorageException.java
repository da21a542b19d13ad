package io.mpos.storage;

/**
 * Thrown when a {@link DataStore} cannot open, read or write its items.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }
}
