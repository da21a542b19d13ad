/*
 * Decides whether offline transactions may run. If the held offline configuration is not yet
 * configured, start first loads one from configuration storage and merges it in. It then checks
 * that the configuration is configured and that the offline processing feature is enabled. Results
 * go to the ResultCallback given to start: a storage failure is passed on unchanged, a failed
 * check becomes a descriptive MposError, and success returns the held configuration object.
 */
package io.mpos.workflow.offline;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.OfflineConfiguration;

public class OfflineConfigurationWorkflow {
    private final ConfigurationStorage configurationProvider;
    private OfflineConfiguration offlineConfiguration;
    private ResultCallback<Configuration> callback;

    public OfflineConfigurationWorkflow(Configuration configuration, ConfigurationStorage configurationProvider) {
        // The passed configuration must be an OfflineConfiguration; any other type fails here with
        // a ClassCastException.
        this.offlineConfiguration = (OfflineConfiguration) configuration;
        this.configurationProvider = configurationProvider;
    }

    public void start(ResultCallback<Configuration> callback) {
        // Stored before either branch because both the load path and validation report through
        // this field, so start must run before any result can be delivered.
        this.callback = callback;

        if (!offlineConfiguration.isConfigured()) {
            fetchConfiguration();
        } else {
            validateConfiguration();
        }
    }

    private void fetchConfiguration() {
        configurationProvider.loadConfiguration(new ResultCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration configuration) {
                handleConfiguration(configuration);
            }

            @Override
            public void onFailure(MposError mposError) {
                callback.onFailure(mposError);
            }

            private void handleConfiguration(Configuration configuration) {
                // The loaded values go into the held object through setWith, and validation then
                // checks that held object, not the loaded one.
                offlineConfiguration.setWith(configuration);
                validateConfiguration();
            }
        });
    }

    private void validateConfiguration() {
        // Checked again after a load because the stored configuration may itself leave the object
        // unconfigured.
        if (!offlineConfiguration.isConfigured()) {
            callback.onFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, "SDK is not configured for offline transactions"));
            return;
        }

        if (!offlineConfiguration.getProcessingOptionsContainer().hasFeature(ProcessingOption.Feature.OFFLINE_TRANSACTION_PROCESSING)) {
            callback.onFailure(new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, "Offline transaction processing feature is not enabled"));
            return;
        }

        // Success hands back the same held instance that was checked, not a copy.
        callback.onSuccess(offlineConfiguration);
    }
}
