/*
 * Keeps a one-to-one association between keys and values in two hash maps, one per direction, with
 * every method synchronized so both maps change together under the instance lock.
 */
package io.mpos.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * maps a key to a value and vice versa.
 */
public class BiMap<K, V> {
    /**
     * A shared raw-typed instance, so its keys and values are unchecked Objects.
     */
    public static final BiMap instance = new BiMap();
    private Map<K, V> forward = new HashMap<>();
    private Map<V, K> reverse = new HashMap<>();

    public synchronized void put(K key, V value) {
        // Rejecting a repeated key or value keeps each direction's lookup unique; putting ("a", 1)
        // then ("b", 1) throws.
        if (forward.containsKey(key)) {
            throw new IllegalArgumentException("The map already includes the key " + key);
        }
        if (reverse.containsKey(value)) {
            throw new IllegalArgumentException("The map already includes the value " + value);
        }
        forward.put(key, value);
        reverse.put(value, key);
    }

    public synchronized V getByKey(K key) {
        return forward.get(key);
    }

    public synchronized K getByValue(V value) {
        return reverse.get(value);
    }

    public synchronized void remove(K key) {
        // The value is read before forward drops the entry, since it is the key of the reverse
        // entry.
        V value = forward.get(key);
        reverse.remove(value);
        forward.remove(key);
    }

    public synchronized boolean hasKey(K key) {
        return forward.containsKey(key);
    }

    public synchronized boolean hasValue(V value) {
        return reverse.containsKey(value);
    }

}
