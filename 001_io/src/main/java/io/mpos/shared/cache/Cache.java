package io.mpos.shared.cache;

/**
 * A key-value cache whose entries may expire.
 */
public interface Cache<K, V> {

    V get(K key);

    void put(K key, V value);

    void clear(K key);

    void invalidate();

    int size();
}
