package io.mpos.offline.store;

/**
 * Gives the document store that holds values of one type.
 */
public interface DocumentStoreFactory {

    <T> DocumentStore<T> getStore(Class<T> type);
}
