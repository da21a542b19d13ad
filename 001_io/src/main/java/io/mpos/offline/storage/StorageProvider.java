/*
 * Supplies the transaction, configuration and metrics storages, and resets them.
 */
package io.mpos.offline.storage;

public interface StorageProvider {
    TransactionStorage getTransactionStorage();
    ConfigurationStorage getConfigurationStorage();
    MetricsStorage getMetricsStorage();
    void clearStorages();
}
