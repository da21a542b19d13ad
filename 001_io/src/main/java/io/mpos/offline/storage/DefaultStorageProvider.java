/*
 * Hands out one lazily created storage object per data kind (transactions, configuration,
 * metrics), each backed by a document channel that storageFactory.createChannel opens for the
 * matching DTO class. A getter creates its storage on the first call and returns the cached
 * instance afterwards. clearStorages drops all three references, so the next getter call opens a
 * new channel. A StorageException while opening a channel is rethrown as an unchecked
 * MposRuntimeException with INTERNAL_INCONSISTENCY, so the getters declare no checked exceptions.
 */
package io.mpos.offline.storage;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.internal.persistence.DocumentStore;
import io.mpos.storage.StorageException;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.text.DateFormat;

public final class DefaultStorageProvider implements StorageProvider {

    /**
     * Factory whose createChannel opens a typed document store for a given DTO class.
     */
    private final DisplayLineHelper storageFactory;
    /**
     * Passed only to the transaction storage, which hands it to its DTO converters.
     */
    private final DateFormat dateFormat;

    /**
     * Null until first requested, and again after clearStorages.
     */
    private TransactionStorage transactionStorage;
    private ConfigurationStorage configurationStorage;
    private MetricsStorage metricsStorage;

    public DefaultStorageProvider(final DisplayLineHelper storageFactory,final DateFormat dateFormat) {
        this.storageFactory = storageFactory;
        this.dateFormat = dateFormat;
    }

    @Override
    public TransactionStorage getTransactionStorage() {
        try {
            // A channel is opened only while the field is null; otherwise the cached instance is
            // returned without touching the factory.
            if (transactionStorage == null) {
                DocumentStore<LocalOfflineTransactionDTO> store = storageFactory.createChannel(LocalOfflineTransactionDTO.class);
                transactionStorage = new DefaultTransactionStorage(store, this.dateFormat);
            }
            return transactionStorage;
        } catch (StorageException e) {
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot create transaction storage: " + e.getMessage());
        }
    }

    @Override
    public ConfigurationStorage getConfigurationStorage() {
        // The local variable shadows the field; the field is assigned only after the channel and
        // storage were created without error.
        final ConfigurationStorage configurationStorage;
        try {
            if (this.configurationStorage == null) {
                DocumentStore<LocalConfigurationDto> cStore = storageFactory.createChannel(LocalConfigurationDto.class);
                configurationStorage = new DefaultConfigurationStorage(cStore);
                this.configurationStorage = configurationStorage;
            }
            return this.configurationStorage;
        } catch (StorageException e) {
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot create configuration storage: " + e.getMessage());
        }
    }

    @Override
    public MetricsStorage getMetricsStorage() {
        // Same pattern as getConfigurationStorage: the local shadows the field, and the field is
        // set only after success.
        final MetricsStorage metricsStorage;
        try {
            if (this.metricsStorage == null) {
                DocumentStore<BackendMetricsDTO> metricsStore = storageFactory.createChannel(BackendMetricsDTO.class);
                metricsStorage = new DefaultMetricsStorage(metricsStore);
                this.metricsStorage = metricsStorage;
            }
            return this.metricsStorage;
        } catch (StorageException e) {
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot create metrics storage: " + e.getMessage());
        }
    }

    @Override
    public void clearStorages() {
        // Only drops the references; nothing is closed here, and instances already handed out are
        // not affected.
        this.transactionStorage = null;
        this.configurationStorage = null;
        this.metricsStorage = null;
    }
}
