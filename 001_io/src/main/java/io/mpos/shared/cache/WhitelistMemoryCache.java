package io.mpos.shared.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link WhitelistCache} in memory whose entries expire a fixed time after they were put.
 */
public class WhitelistMemoryCache implements WhitelistCache {

    private final long mExpiryMillis;
    private final Map<String, Object> mWhitelists = new HashMap<String, Object>();
    private final Map<String, Long> mPutTimes = new HashMap<String, Long>();

    public WhitelistMemoryCache(long expiryMillis) {
        mExpiryMillis = expiryMillis;
    }

    @Override
    public synchronized void put(String merchantIdentifier, Object whitelist) {
        mWhitelists.put(merchantIdentifier, whitelist);
        mPutTimes.put(merchantIdentifier, System.currentTimeMillis());
    }

    @Override
    public synchronized Object get(String merchantIdentifier) {
        Long putTime = mPutTimes.get(merchantIdentifier);
        if (putTime == null) {
            return null;
        }
        if (System.currentTimeMillis() - putTime > mExpiryMillis) {
            clear(merchantIdentifier);
            return null;
        }
        return mWhitelists.get(merchantIdentifier);
    }

    @Override
    public synchronized void clear(String merchantIdentifier) {
        mWhitelists.remove(merchantIdentifier);
        mPutTimes.remove(merchantIdentifier);
    }

    @Override
    public synchronized void invalidate() {
        mWhitelists.clear();
        mPutTimes.clear();
    }
}
