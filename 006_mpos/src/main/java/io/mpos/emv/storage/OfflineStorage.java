package io.mpos.emv.storage;

import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.offline.storage.MetricsStorage;
import io.mpos.offline.storage.TransactionStorage;

/**
 * The offline stores of a provider. isAvailable tells whether the device offers storage at all;
 * the getters are used only when it does.
 */
public interface OfflineStorage {

    boolean isAvailable();

    ConfigurationStorage getConfigurationStorage();

    TransactionStorage getTransactionRepository();

    MetricsStorage getBackendMetricsService();
}
