package io.mpos.transactionprovider.configuration;

import io.mpos.transactionprovider.offline.OfflineModuleStatus;

/**
 * The outcome of synchronizing the configuration: whether the offline module may be used.
 */
public interface ConfigurationDetails {

    OfflineModuleStatus getOfflineModuleStatus();
}
