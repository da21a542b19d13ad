package io.mpos.storage;

/**
 * Data store interface for the SDK.
 */
public interface DataStore<T> {

    /**
     * Save a single item to the store.
     *
     * @param docType The document type under which the item is saved.
     */
    void save(String docType, Item<T> item) throws StorageException;

    /**
     * Updates a single item.
     *
     * @param id       The id of the item that should be updated.
     * @param updateTo The new value to which the object should be updated.
     */
    void update(String id, Item<T> updateTo) throws StorageException;

    /**
     * Load a single item by its identifier.
     *
     * @param identifier The identifier of the item
     * @return An item list with the loaded item
     */
    ItemList<T> load(String identifier) throws StorageException;

    /**
     * Loads a range of items.
     * @param skip The number of entries in the result that should be skipped
     * @param count The number of entries to be returned
     * @return The requested range
     */
    ItemList<T> loadRange(int skip, int count) throws StorageException;

    /**
     * Delete the item with the given id
     *
     * @param id       The id of the object that should be deleted.
     */
    void delete(String id) throws StorageException;

    /**
     * Deletes a range of items.
     * @param skip The number of entries in the result that should be skipped
     * @param count The number of entries to be deleted
     */
    void deleteRange(int skip, int count) throws StorageException;

    /**
     * Closes the store.
     */
    void close() throws StorageException;

    /**
     * Creates a new item
     *
     * @param id   The id under which the item should be saved
     * @param item The item
     */
    void create(String id, Item<T> item) throws StorageException;
}
