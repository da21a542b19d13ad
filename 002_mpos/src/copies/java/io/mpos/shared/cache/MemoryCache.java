/*
 * Keeps values in a HashMap with one fixed lifetime per cache: put stamps each entry with its
 * expiry time, and get drops an entry lazily once that time has passed.
 */
package io.mpos.shared.cache;

import io.mpos.shared.helper.Log;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache<K, V> implements Cache<K, V> {
    private static final String TAG = "Cache";

    Map<K, CacheEntry> mData = new HashMap<K, CacheEntry>();

    long mExpiry;

    public MemoryCache(long expiryInMillis) {
        mExpiry = expiryInMillis;
    }

    @Override
    public V get(K key) {
        if(!mData.containsKey(key)) {
            return null;
        }

        CacheEntry cacheEntry = mData.get(key);
        // The entry stays valid up to and including its expiry millisecond. With mExpiry 5000 and
        // a put at 1000, get returns the value at 6000 and removes it at 6001.
        if(System.currentTimeMillis() > cacheEntry.timestamp) {
            mData.remove(key);
            return null;
        }

        return cacheEntry.v;

    }

    @Override
    public void put(K key, V value) {
        if(mData.containsKey(key)) {
            mData.remove(key);
        }

        Log.d(TAG, "put=" + key + " expires=" + (System.currentTimeMillis() + mExpiry));

        CacheEntry cacheEntry = new CacheEntry(System.currentTimeMillis() + mExpiry, value);
        mData.put(key, cacheEntry);
    }

    @Override
    public void clear(K key) {
        mData.remove(key);
    }

    @Override
    public void invalidate() {
        mData.clear();
    }

    @Override
    public int size() {
        // Counts expired entries that no get has removed yet.
        return mData.size();
    }

    class CacheEntry {
        long timestamp;
        V v;
        CacheEntry(long timestamp, V v) {
            this.timestamp = timestamp;
            this.v = v;
        }
    }
}
