/*
 * Stores typed records in a Couchbase Lite database as JSON property maps. Jackson converts values
 * to maps on write and back to the element type on read. Each write stamps an updatedAt field in
 * epoch milliseconds. The constructor registers a view keyed on that field, and listPage and
 * deletePage query it newest first with skip and limit. Missing identifiers, bad parameters and
 * library failures become StoreException with an error code. @SneakyThrows lets those exceptions
 * leave methods that declare no throws clause.
 */
package io.mpos.offline.store.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.Revision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.offline.store.DocumentResult;
import io.mpos.offline.store.DocumentStore;
import io.mpos.offline.store.Record;
import io.mpos.offline.store.StoreException;
import io.mpos.shared.helper.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class CouchbaseDocumentStore<T> implements DocumentStore<T> {

    private final Database database;
    private final ObjectMapper mapper;
    /**
     * Target class for converting stored property maps back into values in toRecord.
     */
    private final Class<T> type;

    public CouchbaseDocumentStore(Database database, ObjectMapper parser, Class<T> type) {
        this.database = database;
        this.mapper = parser;
        this.type = type;
        // Index documents by their last update time for paging queries
        this.database.getView("updatedAtView").setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Object date = document.get("updatedAt");
                if (date != null) {
                    // Only documents that carry updatedAt are emitted, so documents without it
                    // never show up in paged queries. The value is cast to Long because the writes
                    // in this class store Date.getTime().
                    Long dateNumber = (Long) document.get("updatedAt");
                    emitter.emit(dateNumber, null);
                }
            }
        }, "1.0");
    }

    @Override
    @SneakyThrows
    public void insert(String id, Record<T> document) {
        if (id == null) {
            throw new StoreException(StoreException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        // getDocument returns a document object even when nothing is stored under the id. A null
        // current revision therefore means the id was never saved.
        Document doc = database.getDocument(id);
        try {
            if (doc.getCurrentRevision() != null) {
                // An existing entry raises IllegalStateException, not StoreException. It is thrown
                // outside the catch block, so it carries no store error code.
                throw new IllegalStateException("A database entry already exists");
            }

            UnsavedRevision revision = doc.createRevision();
            Object object = document.getValue();
            // Any value Jackson can turn into an object map works, e.g. {amount: 5} becomes
            // {amount: 5, updatedAt: <now in ms>}. Adding updatedAt afterwards overwrites any
            // field of that name in the value.
            Map<String, Object> propertyMap = mapper.convertValue(object, new TypeReference<Map<String, Object>>() {
            });
            propertyMap.put("updatedAt", new Date().getTime());
            revision.setUserProperties(propertyMap);
            revision.save();
        } catch (CouchbaseLiteException e) {
            Log.e("CouchbaseDbCollection", "Error creating database entry: " + e.getMessage());
            throw new StoreException(StoreException.ErrorCode.INSERT_FAILED, "Insert failed" + e.getMessage());
        }
    }

    @Override
    @SneakyThrows
    public void upsert(String id, Record<T> document) {
        if (id == null) {
            throw new StoreException(StoreException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        Document doc = database.getDocument(id);
        try {
            // createRevision works whether or not the document exists. An existing document
            // therefore gets a new revision holding only the new properties. Failures are still
            // reported as INSERT_FAILED.
            UnsavedRevision revision = doc.createRevision();
            Object object = document.getValue();
            Map<String, Object> propertyMap = mapper.convertValue(object, new TypeReference<Map<String, Object>>() {
            });
            propertyMap.put("updatedAt", new Date().getTime());
            revision.setUserProperties(propertyMap);
            revision.save();
        } catch (CouchbaseLiteException e) {
            Log.e("CouchbaseDbCollection", "Error creating database entry: " + e.getMessage());
            throw new StoreException(StoreException.ErrorCode.INSERT_FAILED, "Insert failed" + e.getMessage());
        }
    }

    @Override
    @SneakyThrows
    public DocumentResult<T> get(String id) {
        if (id == null) {
            throw new StoreException(StoreException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        // Unlike getDocument, getExistingDocument returns null for an unknown id, which is what
        // makes the NOT_FOUND check possible.
        Document doc = database.getExistingDocument(id);
        if (doc == null) {
            throw new StoreException(StoreException.ErrorCode.NOT_FOUND, "No record found for identifier");
        }
        // toRecord returns null when the stored map cannot be converted to the element type.
        Record<T> record = toRecord(doc);
        if (record != null) {
            return new DocumentResult<>(record);
        } else {
            throw new StoreException(StoreException.ErrorCode.READ_FAILED, "Read failed: Could not parse JSON");
        }
    }

    @Override
    @SneakyThrows
    public DocumentResult<T> listPage(int offset, int limit) {
        // Only zero is rejected here. Other limit values are passed to the query unchanged.
        if (limit == 0) {
            throw new StoreException(StoreException.ErrorCode.INVALID_PARAMETER, "The limit cannot be 0");
        }

        // The offset is checked against the number of documents in the database. For example, with
        // 10 documents offset 10 throws NOT_FOUND, while offset 9 and limit 5 runs the query.
        if (offset >= database.getDocumentCount()) {
            throw new StoreException(StoreException.ErrorCode.NOT_FOUND, "No more transactions present");
        }

        View view = database.getExistingView("updatedAtView");
        Query query = view.createQuery();
        query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
        // Descending order on the updatedAt key puts the most recently written documents first.
        // With limit 10 and skip 20, the query returns the 21st to 30th newest.
        query.setDescending(true);
        query.setLimit(limit);
        query.setSkip(offset);

        // Documents that fail conversion appear as null entries in the returned list.
        return toResult(queryDocuments(query));
    }

    @SneakyThrows
    private List<Document> queryDocuments(Query query) {
        try {
            List<Document> documents = new ArrayList<>();
            QueryEnumerator result = query.run();

            for (Iterator<QueryRow> it = result.iterator(); it.hasNext(); ) {
                QueryRow row = it.next();
                documents.add(row.getDocument());
            }
            return documents;
        } catch (CouchbaseLiteException e) {
            Log.e("CouchbaseDbCollection", "Error reading documents: " + e.getMessage());
            throw new StoreException(StoreException.ErrorCode.READ_FAILED, "Read failed: " + e.getMessage());
        }
    }

    @Override
    @SneakyThrows
    public void replace(String id, final Record<T> document) {
        if (id == null) {
            throw new StoreException(StoreException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        Document doc = database.getExistingDocument(id);
        if (doc == null) {
            throw new StoreException(StoreException.ErrorCode.NOT_FOUND, "No record found for identifier");
        }

        try {
            // The library calls the updater with a fresh revision, and returning true saves it.
            // The updater builds the property map the same way insert does, so the replaced
            // document also gets a new updatedAt.
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    Object object = document.getValue();
                    Map<String, Object> propertyMap = mapper.convertValue(object, new TypeReference<Map<String, Object>>() {
                    });
                    propertyMap.put("updatedAt", new Date().getTime());
                    newRevision.setProperties(propertyMap);
                    return true;
                }
            });

        } catch (CouchbaseLiteException e) {
            Log.e("CouchbaseDbCollection", "Error updating document: " + e.getMessage());
            throw new StoreException(StoreException.ErrorCode.UPDATE_FAILED, "Update failed: " + e.getMessage());
        }
    }

    @Override
    @SneakyThrows
    public void delete(String id) {
        if (id == null) {
            throw new StoreException(StoreException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        Document doc = database.getExistingDocument(id);
        if (doc == null) {
            throw new StoreException(StoreException.ErrorCode.NOT_FOUND, "No record found for identifier");
        }
        try {
            // Deletion writes a deleted revision. A later getExistingDocument for the same id is
            // what delete and get rely on to report NOT_FOUND.
            doc.delete();
        } catch (CouchbaseLiteException e) {
            Log.e("CouchbaseDbCollection", "Error deleting document: " + e.getMessage());
            throw new StoreException(StoreException.ErrorCode.DELETE_FAILED, "Delete failed: " + e.getMessage());
        }
    }

    @Override
    @SneakyThrows
    public void deletePage(int offset, int limit) {
        // Uses the same newest-first query as listPage but without its limit and offset checks.
        View view = database.getExistingView("updatedAtView");
        Query query = view.createQuery();
        query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
        query.setDescending(true);
        query.setLimit(limit);
        query.setSkip(offset);

        List<Document> documents = queryDocuments(query);
        // Deletion stops at the first failure, and documents deleted before it stay deleted.
        for (Document document : documents) {
            try {
                document.delete();
            } catch (CouchbaseLiteException e) {
                Log.e("CouchbaseDbCollection", "Error deleting documents: " + e.getMessage());
                throw new StoreException(StoreException.ErrorCode.DELETE_FAILED, "Delete failed: " + e.getMessage());
            }
        }
    }

    @Override
    @SneakyThrows
    public void clear() {
        try {
            // Deletes the whole database that backs this store, not only its documents.
            database.delete();
        } catch (CouchbaseLiteException e) {
            Log.e("CouchbaseDbCollection", "Error deleting database: " + e.getMessage());
            throw new StoreException(StoreException.ErrorCode.DELETE_FAILED, "Delete failed: " + e.getMessage());
        }
    }

    private DocumentResult<T> toResult(List<Document> documents) {
        List<Record<T>> records = new ArrayList<>();
        for (Document document : documents) {
            records.add(toRecord(document));
        }
        return new DocumentResult<>(records);
    }

    private Record<T> toRecord(Document document) {
        Revision revision = document.getCurrentRevision();
        // User properties leave out the library's underscore metadata but include updatedAt, so
        // the conversion receives that field as well.
        Map<String, Object> properties = revision.getUserProperties();
        try {
            T t = mapper.<T>convertValue(properties, this.type);
            return new Record<>(t);
        } catch (IllegalArgumentException e) {
            Log.e("CouchbaseDbCollection", "Error parsing json " + e.getMessage());
            return null;
        }
    }
}
