/*
 * Builds a document store for a payload class. It looks up the class's DocumentType, opens or
 * creates a Couchbase Lite database named by the type's label, and wraps that database with a new
 * ObjectMapper. One Manager is created lazily from the context and reused for every database.
 * Failure to open the database or create the Manager becomes MposRuntimeException with
 * INTERNAL_INCONSISTENCY.
 */
package io.mpos.offline.store.couchbase;

import com.couchbase.lite.Context;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Manager;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.offline.store.DocumentStore;
import io.mpos.offline.store.DocumentStoreFactory;
import io.mpos.offline.store.DocumentType;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;

import java.io.IOException;

public class CouchbaseStoreFactory implements DocumentStoreFactory {

    private final Context context;
    private Manager manager;

    public CouchbaseStoreFactory(Context context) {
        this.context = context;
    }

    @Override
    public <T> DocumentStore<T> getStore(Class<T> type) {
        DocumentType label = DocumentType.forType(type);
        if (label != null) {
            Database database = openDatabase(label.getLabel());
            // Each call opens the database again and builds a new store, whose constructor
            // registers the view again.
            return new CouchbaseDocumentStore<>(database, new ObjectMapper(), type);
        }
        return null;
    }

    private Database openDatabase(String name) {
        try {
            DatabaseOptions options = new DatabaseOptions();
            // setCreate(true) creates the database when it doesn't exist, so the first request for
            // a type starts with an empty database.
            options.setCreate(true);
            options.setStorageType("ForestDB");
            return getManager().openDatabase(name, options);
        } catch (CouchbaseLiteException | UnsatisfiedLinkError error) {
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot creating/getting database collection: " + error.getMessage());
        }
    }

    private Manager getManager() {
        // The manager is built on first use and kept in this field, so all databases opened by
        // this factory share it.
        if (manager == null) {
            try {
                manager = new Manager(context, Manager.DEFAULT_OPTIONS);
            } catch (IOException | UnsatisfiedLinkError e) {
                throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot create storage for offline transactions" + e.getMessage());
            }
        }
        return manager;
    }
}
