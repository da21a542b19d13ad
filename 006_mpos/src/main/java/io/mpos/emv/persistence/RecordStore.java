package io.mpos.emv.persistence;

/**
 * Keyed store of records. Range operations address records by offset and limit, in store order.
 */
public interface RecordStore<T> {

    /**
     * Writes the record under the key, replacing any record stored there.
     */
    void save(String key, Record<T> record) throws StorageException;

    /**
     * Adds a record under a new key.
     */
    void insert(String key, Record<T> record) throws StorageException;

    /**
     * Replaces the record stored under an existing key.
     */
    void update(String key, Record<T> record) throws StorageException;

    StorageResult<T> get(String key) throws StorageException;

    StorageResult<T> query(int offset, int limit) throws StorageException;

    void delete(String key) throws StorageException;

    void deleteRange(int offset, int limit) throws StorageException;

    void deleteAll() throws StorageException;
}
