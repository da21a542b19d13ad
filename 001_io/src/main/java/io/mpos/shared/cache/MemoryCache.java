/*
 * Keeps values in a HashMap with one fixed lifetime of mExpiry milliseconds, applied when a value
 * is put. Expired entries are removed lazily when get finds them, so size can still count entries
 * that have expired but not been read.
 */
package io.mpos.shared.cache;

import io.mpos.shared.helper.Log;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache<K,V> implements Cache<K, V> {
    private final static String TAG = "Cache";

    Map<K, CacheEntry> mData = new HashMap<>();
    long mExpiry;


    public MemoryCache(long pExpiry) {
        mExpiry = pExpiry;
    }

    @Override
    public V get(K pKey) {
        if (mData.containsKey(pKey)) {
            CacheEntry cacheEntry = mData.get(pKey);
            // timestamp holds the expiry instant, not the insertion time. With mExpiry 5000 and a
            // put at 1000, get returns the value up to 6000 and from 6001 on returns null and
            // removes the entry.
            if (System.currentTimeMillis() > cacheEntry.timestamp) {
                mData.remove(pKey);
                return null;
            } else {
                return cacheEntry.v;
            }
        } else {
            return null;
        }
    }

    @Override
    public void put(K pKey, V pV) {
        if (mData.containsKey(pKey)) {
            mData.remove(pKey);
        }
        Log.d(TAG, "put=" + pKey + " expires=" + (System.currentTimeMillis() + mExpiry));
        // Each put restarts the lifetime, so putting an existing key again extends it.
        CacheEntry cacheEntry = new CacheEntry(System.currentTimeMillis() + mExpiry, pV);
        mData.put(pKey, cacheEntry);
    }

    @Override
    public void clear(K pKey) {
        mData.remove(pKey);
    }

    @Override
    public void invalidate() {
        mData.clear();
    }

    @Override
    public int size() {
        return mData.size();
    }

    class CacheEntry {
        long timestamp;
        V v;

        CacheEntry(long pTimestamp, V pV) {
            timestamp = pTimestamp;
            v = pV;
        }

    }
}
