package io.mpos.emv.persistence;

/**
 * One stored value, as written to and read from a {@link RecordStore}.
 */
public class Record<T> {

    private final T value;

    public Record(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
