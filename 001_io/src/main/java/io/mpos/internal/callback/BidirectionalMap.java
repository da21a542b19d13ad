package io.mpos.internal.callback;

import io.mpos.errors.MposError;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-way lookup backed by two hash maps. Every method is synchronized on the instance, so a put
 * or remove updates both maps together. Also holds the checks that sort server errors.
 */
public class BidirectionalMap<K, V> {

    private final Map<K, V> forwardMap = new HashMap<>();
    private final Map<V, K> reverseMap = new HashMap<>();

    public synchronized void put(K key, V value) {
        V oldValue = forwardMap.put(key, value);
        if (oldValue != null) {
            reverseMap.remove(oldValue);
        }
        reverseMap.put(value, key);
    }

    public synchronized V getValue(K key) {
        return forwardMap.get(key);
    }

    public synchronized K getKey(V value) {
        return reverseMap.get(value);
    }

    public synchronized boolean containsKey(K key) {
        return forwardMap.containsKey(key);
    }

    public synchronized boolean containsValue(V value) {
        return reverseMap.containsKey(value);
    }

    public synchronized V remove(K key) {
        V value = forwardMap.remove(key);
        if (value != null) {
            reverseMap.remove(value);
        }
        return value;
    }

    /**
     * Only timeouts and unavailability mean that the server could not be reached.
     */
    public static boolean isServerUnreachable(MposError error) {
        switch (error.getErrorType()) {
            case SERVER_TIMEOUT:
            case SERVER_UNAVAILABLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * A timeout, a server error or an invalid response leave the outcome on the server open.
     */
    public static boolean isServerFailure(MposError error) {
        switch (error.getErrorType()) {
            case SERVER_TIMEOUT:
            case SERVER_ERROR:
            case SERVER_INVALID_RESPONSE:
                return true;
            default:
                return false;
        }
    }
}
