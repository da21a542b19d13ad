package io.mpos.emv.persistence;

import java.util.List;

/**
 * The records a {@link RecordStore} read returned, in store order.
 */
public class StorageResult<T> {

    private final List<Record<T>> records;

    public StorageResult(List<Record<T>> records) {
        this.records = records;
    }

    public List<Record<T>> getRecords() {
        return records;
    }

    /**
     * The first record, or null when the read found none.
     */
    public Record<T> getRecord() {
        return records == null || records.isEmpty() ? null : records.get(0);
    }
}
