package io.mpos.transactionprovider.offline;

/**
 * Whether the offline module may be used.
 */
public enum OfflineModuleStatus {
    ENABLED,
    DISABLED
}
