package io.mpos.shared.cache;

/**
 * A {@link WhitelistCache} in memory whose entries expire a fixed time after they were put.
 */
public class WhitelistMemoryCache extends MemoryCache<String, Object> implements WhitelistCache {

    public WhitelistMemoryCache(long expiry) {
        super(expiry);
    }
}
