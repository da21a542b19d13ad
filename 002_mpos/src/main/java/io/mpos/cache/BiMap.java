/*
 * Keeps a one-to-one key/value mapping that can be looked up in both directions; every method
 * synchronizes on the instance, so the two maps change together.
 */
package io.mpos.cache;

import java.util.HashMap;
import java.util.Map;

public class BiMap<K, V> {

    private Map<K, V> forwardMap;
    private Map<V, K> reverseMap;

    public BiMap() {
        forwardMap = new HashMap<>();
        reverseMap = new HashMap<>();
    }

    /**
     * For example, after put(a,1) and then put(b,1), the pair a→1 is dropped from both maps, so
     * get(a) returns null and getKey(1) returns b.
     */
    public synchronized void put(K key, V value) {
        if (forwardMap.containsKey(key)) reverseMap.remove(forwardMap.remove(key));
        if (reverseMap.containsKey(value)) forwardMap.remove(reverseMap.remove(value));
        forwardMap.put(key, value);
        reverseMap.put(value, key);
    }

    public synchronized V get(K key) {
        return forwardMap.get(key);
    }

    public synchronized K getKey(V value) {
        return reverseMap.get(value);
    }
}
