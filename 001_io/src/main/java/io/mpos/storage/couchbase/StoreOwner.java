/*
 * Implements DocumentStore on Couchbase Lite. The constructor opens a Manager and the database
 * named after the value type's DocumentType, and close releases both, so no other method should be
 * called after close. save chooses create or update by whether the document exists. create puts
 * its own stamp into the property map, and update hands the change to TimestampUpdater. toItem
 * strips the stamp and the Couchbase _id and _rev keys before mapping back, and ranges use the
 * all-documents query with skip and limit.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.internal.persistence.DocumentStore;
import io.mpos.storage.DocumentType;
import io.mpos.storage.Item;
import io.mpos.storage.ItemList;
import io.mpos.storage.StorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Couchbase Lite database that holds the documents of one type, one document per item. Values
 * are turned into property maps and back with the Jackson mapper; each write stamps updatedAt.
 */
public final class StoreOwner<T> implements DocumentStore<T> {

    /**
     * Package-visible, unlike the other fields, so classes in this package that receive this
     * store, such as the updater, can reach the same mapper.
     */
    final ObjectMapper mapper;

    private final Class<T> type;
    private final Database database;
    private final Manager manager;

    public StoreOwner(com.couchbase.lite.Context context, Class<T> type) throws StorageException {
        this.type = type;
        // Ignoring unknown properties lets toItem map documents that hold keys with no matching
        // field in T.
        this.mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DocumentType documentType = DocumentType.findByType(type);
        // Fails before any database is opened when the class has no DocumentType.
        if (documentType == null) {
            throw new StorageException("no document type for " + type.getName());
        }
        try {
            this.manager = new Manager(context, Manager.DEFAULT_OPTIONS);
            this.database = manager.getDatabase(documentType.getName());
        } catch (IOException | CouchbaseLiteException e) {
            throw new StorageException("cannot open store " + documentType.getName() + ": " + e.getMessage());
        }
    }

    @Override
    public void save(String id, Item<T> item) throws StorageException {
        // getExistingDocument returns null for an absent id without creating it, unlike
        // getDocument in create.
        Document document = database.getExistingDocument(id);
        if (document == null) {
            create(id, item);
        } else {
            update(id, item);
        }
    }

    @Override
    public void update(String id, Item<T> updateTo) throws StorageException {
        Document document = database.getExistingDocument(id);
        if (document == null) {
            // Reports DataNotFound instead of creating the document, so callers that want an
            // upsert must use save.
            throw new StorageException(StorageException.Kind.DataNotFound, "no document with id " + id);
        }
        try {
            document.update(new TimestampUpdater(this, updateTo));
        } catch (CouchbaseLiteException e) {
            throw new StorageException("cannot update " + id + ": " + e.getMessage());
        }
    }

    @Override
    public void create(String id, Item<T> item) throws StorageException {
        // The value must map to a JSON object; otherwise Jackson's convertValue throws
        // IllegalArgumentException, which is not turned into a StorageException. The copy gives a
        // map this method owns for adding the stamp.
        Map<String, Object> properties = new HashMap<>(mapper.convertValue(item.getValue(), new TypeReference<Map<String, Object>>() {
        }));
        // Milliseconds since the epoch, stored as a long.
        properties.put("updatedAt", new Date().getTime());
        try {
            database.getDocument(id).putProperties(properties);
        } catch (CouchbaseLiteException e) {
            throw new StorageException("cannot create " + id + ": " + e.getMessage());
        }
    }

    /**
     * An unknown identifier is reported as DataNotFound, which the storages turn into their
     * missing-configuration or unknown-transaction errors.
     */
    @Override
    public ItemList<T> load(String identifier) throws StorageException {
        List<Item<T>> items = new ArrayList<>();
        Document document = database.getExistingDocument(identifier);
        // A document with null properties is treated the same as a missing one.
        if (document == null || document.getProperties() == null) {
            throw new StorageException(StorageException.Kind.DataNotFound, "no document with id " + identifier);
        }
        items.add(toItem(document));
        // The list always holds exactly one item.
        return new ItemList<>(items);
    }

    @Override
    public ItemList<T> loadRange(int skip, int count) throws StorageException {
        List<Item<T>> items = new ArrayList<>();
        for (Document document : range(skip, count)) {
            items.add(toItem(document));
        }
        // An empty range, e.g. a skip past the last document, is an error rather than an empty
        // list, so a caller paging through the store must stop on DataNotFound.
        if (items.isEmpty()) {
            throw new StorageException(StorageException.Kind.DataNotFound, "no documents from " + skip);
        }
        return new ItemList<>(items);
    }

    @Override
    public void delete(String id) throws StorageException {
        Document document = database.getExistingDocument(id);
        if (document == null) {
            // Deleting an absent id does nothing, so delete can be repeated.
            return;
        }
        try {
            document.delete();
        } catch (CouchbaseLiteException e) {
            throw new StorageException("cannot delete " + id + ": " + e.getMessage());
        }
    }

    @Override
    public void deleteRange(int skip, int count) throws StorageException {
        try {
            // The range is fully loaded before any deletion, so positions do not shift inside the
            // loop; deletion stops at the first failure, and documents deleted before it stay
            // deleted.
            for (Document document : range(skip, count)) {
                document.delete();
            }
        } catch (CouchbaseLiteException e) {
            throw new StorageException("cannot delete documents: " + e.getMessage());
        }
    }

    @Override
    public void close() throws StorageException {
        // The database is closed before the manager, and the manager is closed even when the
        // database reports failure; that failure is thrown afterwards.
        boolean closed = database.close();
        manager.close();
        if (!closed) {
            throw new StorageException("cannot close store");
        }
    }

    private List<Document> range(int skip, int count) throws StorageException {
        Query query = database.createAllDocumentsQuery();
        // For example, skip 20 with count 10 yields the 21st to 30th documents in the query's
        // order.
        query.setSkip(skip);
        query.setLimit(count);
        List<Document> documents = new ArrayList<>();
        try {
            QueryEnumerator rows = query.run();
            for (QueryRow row : rows) {
                documents.add(row.getDocument());
            }
        } catch (CouchbaseLiteException e) {
            throw new StorageException("cannot query store: " + e.getMessage());
        }
        return documents;
    }

    private Item<T> toItem(Document document) {
        Map<String, Object> properties = new HashMap<>(document.getProperties());
        // The Couchbase bookkeeping and the write stamp are no fields of the stored value.
        properties.remove("_id");
        properties.remove("_rev");
        properties.remove("updatedAt");
        // convertValue fills the fields of T from the remaining keys, and the mapper configuration
        // ignores any keys left over.
        return new Item<>(mapper.convertValue(properties, type));
    }
}
