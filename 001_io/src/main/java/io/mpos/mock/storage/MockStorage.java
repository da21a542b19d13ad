/*
 * Bundles one transaction, one configuration and one metrics storage behind StorageProvider. All
 * three are built once in the constructor, and each getter returns the same instance every time.
 */
package io.mpos.mock.storage;

import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.offline.storage.MetricsStorage;
import io.mpos.offline.storage.StorageProvider;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.provider.Provider;
import io.mpos.storage.mock.MockMetricsStorage;
import io.mpos.storage.mock.MockTransactionStorage;

public final class MockStorage implements StorageProvider {

    private final TransactionStorage transactionStorage;

    private final ConfigurationStorage configurationStorage;

    private final MetricsStorage metricsStorage;

    /**
     * The provider is only passed to the configuration storage, which needs it to build its
     * whitelist factory.
     */
    public MockStorage(Provider provider) {
        this.transactionStorage = new MockTransactionStorage();
        this.configurationStorage = new MockConfigurationStorage(provider);
        this.metricsStorage = new MockMetricsStorage();
    }

    @Override
    public final TransactionStorage getTransactionStorage() {
        return transactionStorage;
    }

    @Override
    public final ConfigurationStorage getConfigurationStorage() {
        return configurationStorage;
    }

    @Override
    public final MetricsStorage getMetricsStorage() {
        return metricsStorage;
    }

    /**
     * Clears nothing: the in-memory stores keep their data until their own delete calls remove it.
     */
    @Override
    public final void clearStorages() {

    }
}
