/*
 * Asynchronous save, load and delete of the single stored configuration, each reporting its
 * outcome through a result callback.
 */
package io.mpos.offline.storage;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.provider.configuration.Configuration;

public interface ConfigurationStorage {
    void saveConfiguration(final Configuration configuration, final ResultCallback<Void> callback);

    void loadConfiguration(final ResultCallback<Configuration> callback);

    void deleteConfiguration(final ResultCallback<Void> callback);
}
