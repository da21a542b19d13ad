package io.mpos.shared.cache;

/**
 * Keeps the accessory whitelist of each merchant, keyed by merchant identifier.
 */
public interface WhitelistCache extends Cache<String, Object> {
}
