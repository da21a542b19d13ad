/*
 * Couchbase Lite document updater that replaces a revision's properties with the item's value,
 * turned into a map by the owner's mapper and stamped with updatedAt.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.fasterxml.jackson.core.type.TypeReference;

import io.mpos.storage.Item;

import java.util.Date;
import java.util.Map;

/**
 * Writes the item's value to the revision, stamped with the update time
 */
final class TimestampUpdater implements Document.DocumentUpdater {

    private StoreOwner owner;

    private Item item;
    
    TimestampUpdater(StoreOwner owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final boolean update(UnsavedRevision unsavedRevision) {
        Map map = (Map)owner.mapper.convertValue(this.item.getValue(), new TypeReference<Map<String, Object>>() {
        });

        // Epoch milliseconds; this overwrites any updatedAt key already in the value.
        map.put("updatedAt", (new Date()).getTime());
        unsavedRevision.setProperties(map);
        return true;
    }
}
