package io.mpos.shared.cache;

/**
 * Keeps the accessory whitelist of each merchant, keyed by merchant identifier.
 */
public interface WhitelistCache {

    void put(String merchantIdentifier, Object whitelist);

    /**
     * @return the whitelist of the merchant, or null if none is cached (or it expired)
     */
    Object get(String merchantIdentifier);

    /**
     * Drops the whitelist of one merchant.
     */
    void clear(String merchantIdentifier);

    /**
     * Drops every cached whitelist.
     */
    void invalidate();
}
