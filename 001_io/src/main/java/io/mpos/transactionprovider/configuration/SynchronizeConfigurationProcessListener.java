package io.mpos.transactionprovider.configuration;

import io.mpos.errors.MposError;

/**
 * Hears the end of a configuration synchronization: the details on success, the error otherwise.
 */
public interface SynchronizeConfigurationProcessListener {

    void onCompleted(ConfigurationDetails details, MposError error);
}
