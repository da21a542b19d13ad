package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.configuration.ConfigurationDetails;

/**
 * The outcome of synchronizing the offline configuration with the backend.
 */
public interface SynchronizeConfigurationListener {

    void onSynchronizationConfigurationSuccess(ConfigurationDetails details);

    void onSynchronizationConfigurationFailure(MposError error);
}
