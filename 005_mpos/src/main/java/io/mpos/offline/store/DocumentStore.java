/*
 * Contract for storing records of one type under string identifiers, with paging by offset and
 * limit for listing and deleting.
 */
package io.mpos.offline.store;

public interface DocumentStore<T> {

    void insert(String id, Record<T> document);

    public void upsert(String id, Record<T> document);

    DocumentResult<T> get(String id);

    public DocumentResult<T> listPage(int offset, int limit);

    void replace(String id, Record<T> document);

    void delete(String id);

    void deletePage(int offset, int limit);

    void clear();
}
