package io.mpos.shared.cache;

/**
 * A cache of values by key.
 */
public interface Cache<K, V> {

    /**
     * @return the value of the key, or null if none is cached (or it expired)
     */
    V get(K key);

    void put(K key, V value);

    /**
     * Drops the value of one key.
     */
    void clear(K key);

    /**
     * Drops every cached value.
     */
    void invalidate();

    int size();
}
