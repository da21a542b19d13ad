/*
 * Decides whether offline transactions may run. It first makes sure an offline configuration is
 * present, loading the saved one from storage when the held one is not yet configured. It then
 * checks that the offline processing feature is enabled. checkConfiguration stores the callback
 * and checks either at once or after the asynchronous load; checkProcessingOptions then reports
 * one success or failure through that stored callback.
 */
package io.mpos.internal.workflow.sync;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.OfflineConfiguration;

public final class OfflineConfigurationCheck {

    OfflineConfiguration configuration;
    private final ConfigurationStorage configurationProvider;
    ResultCallback<Configuration> callback;

    public OfflineConfigurationCheck(final Configuration configuration,
                                     final ConfigurationStorage configurationProvider) {
        // The cast throws ClassCastException if a Configuration of another type is passed.
        this.configuration = (OfflineConfiguration) configuration;
        this.configurationProvider = configurationProvider;
    }

    public final void checkConfiguration(final ResultCallback<Configuration> callback) {
        this.callback = callback;
        if (this.configuration.isConfigured()) {
            checkProcessingOptions();
        // Try to load the saved configuration if one isn't yet present.
        } else {
            configurationProvider.loadConfiguration(new ResultCallback<Configuration>() {
                @Override
                public void onSuccess(final Configuration configuration) {
                    // The loaded values go into the held object through setWith, so
                    // checkProcessingOptions, which reads only the field, sees them.
                    OfflineConfigurationCheck.this.configuration.setWith(configuration);
                    checkProcessingOptions();
                }

                @Override
                public void onFailure(final MposError error) {
                    OfflineConfigurationCheck.this.callback.onFailure(error);
                }
            });
        }

    }

    final void checkProcessingOptions() {
        // This is checked again because a configuration loaded from storage may itself still be
        // unconfigured.
        if (!this.configuration.isConfigured()) {
            this.callback.onFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, "SDK is not configured for offline transactions"));
        } else if (this.configuration.getProcessingOptionsContainer().hasFeature(ProcessingOption.Feature.OFFLINE_TRANSACTION_PROCESSING)) {
            this.callback.onSuccess(this.configuration);
        } else {
            this.callback.onFailure(new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, "Offline transaction processing feature is not enabled"));
        }
    }
}
