package io.mpos.offline.store;

/**
 * One stored value, as written to and read from a {@link DocumentStore}.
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
