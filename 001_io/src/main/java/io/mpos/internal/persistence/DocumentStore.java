package io.mpos.internal.persistence;

import io.mpos.storage.DataStore;

/**
 * A data store for documents of one type, as the storage factory hands it out.
 */
public interface DocumentStore<T> extends DataStore<T> {
}
