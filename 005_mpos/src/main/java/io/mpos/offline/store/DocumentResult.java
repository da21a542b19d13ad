/*
 * Wraps the records that a store read returns, either a whole page or a single record, in one
 * result object. A store's get builds it from one record and listPage builds it from a list.
 * Equality and hash code depend only on that list.
 */
package io.mpos.offline.store;

import java.util.ArrayList;
import java.util.List;

public class DocumentResult<T> {

    /**
     * May be null if the list constructor was given null; getFirst and equals both allow for that.
     */
    private List<Record<T>> records;

    public DocumentResult(List<Record<T>> records) {
        this.records = records;
    }

    public DocumentResult(Record<T> record) {
        this.records = new ArrayList<>();
        this.records.add(record);
    }

    /**
     * Returns null when the list is null or empty, otherwise the first element, so callers can't
     * tell an empty result from a null first record.
     */
    public Record<T> getFirst() {
        if (records == null || records.size() == 0) {
            return null;
        }
        return records.get(0);
    }

    public List<Record<T>> getRecords() {
        return records;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DocumentResult that = (DocumentResult) o;

        // Two results are equal when both lists are null or the lists are equal element by
        // element.
        if (this.records != null ? !this.records.equals(that.records) : that.records != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return records != null ? records.hashCode() : 0;
    }
}
