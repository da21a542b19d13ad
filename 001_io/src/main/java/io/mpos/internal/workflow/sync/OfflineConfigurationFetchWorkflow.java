/*
 * Refreshes the offline configuration from the backend in three asynchronous steps chained through
 * callbacks. fetchConfiguration obtains the tokens and merchant details, fetchWhitelistAccessories
 * adds the accessory whitelist and processing options, and saveNewConfiguration stores the result
 * and only then copies it onto the configuration given to the constructor. Every step builds into
 * the shared newConfiguration field. A failure at any step goes straight to the stored callback
 * and stops the chain, leaving the current configuration as it was.
 */
package io.mpos.internal.workflow.sync;

import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.AccessoryWhitelistCallback;
import io.mpos.internal.processing.callback.ConfigurationCallback;
import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.provider.configuration.OfflineConfiguration;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class OfflineConfigurationFetchWorkflow {

    private final TransactionOperations backend;
    private final Locale locale;
    final ConfigurationStorage configStore;
    final PaymentOperations configService;
    /**
     * This is the caller's configuration object; it is changed in place, and only after a save
     * succeeds.
     */
    OfflineConfiguration currentConfiguration;
    OfflineConfiguration newConfiguration;
    ResultCallback<Configuration> callback;

    public OfflineConfigurationFetchWorkflow(final Configuration configuration, final ConfigurationStorage configStore,
                                             final Locale locale, final TransactionOperations backend, final PaymentOperations configService) {
        this.currentConfiguration = (OfflineConfiguration) configuration;
        this.configStore = configStore;
        this.locale = locale;
        this.backend = backend;
        this.configService = configService;
    }

    /**
     * Each call replaces the callback and starts a fresh newConfiguration, so a call made while an
     * earlier fetch is still running would redirect that fetch's later steps and results onto the
     * new fields.
     */
    public final void fetchConfiguration(final ResultCallback<Configuration> callback) {
        this.callback = callback;
        this.newConfiguration = new OfflineConfiguration();
        this.backend.fetchConfiguration(this.locale, new ConfigurationCallback() {
            @Override
            public void success(final ConfigurationToken activeToken, final List<ConfigurationToken> otherTokens, final MerchantDetails merchantDetails) {
                OfflineConfigurationFetchWorkflow.this.newConfiguration.setActiveToken(activeToken);
                // Tokens other than the active one are kept as deprecated tokens.
                OfflineConfigurationFetchWorkflow.this.newConfiguration.setDeprecatedTokens(otherTokens);
                OfflineConfigurationFetchWorkflow.this.newConfiguration.setMerchantDetails(merchantDetails);
                fetchWhitelistAccessories();
            }

            @Override
            public void failure(MposError error) {
                OfflineConfigurationFetchWorkflow.this.callback.onFailure(error);
            }
        });


    }

    private void fetchWhitelistAccessories() {
        this.configService.fetchWhitelist(new AccessoryWhitelistCallback() {
            @Override
            public void success(final Set<WhitelistAccessory> whitelistAccessories, final ProcessingOptionsContainer processingOptionsContainer) {
                // The whitelist and processing options complete the object before it is saved, so
                // the stored copy holds all five parts set in this chain.
                OfflineConfigurationFetchWorkflow.this.newConfiguration.setWhitelistAccessories(whitelistAccessories);
                OfflineConfigurationFetchWorkflow.this.newConfiguration.setProcessingOptionsContainer(processingOptionsContainer);
                saveNewConfiguration();
            }

            @Override
            public void failure(final MposError error) {
                callback.onFailure(error);
            }
        });
    }

    private void saveNewConfiguration() {
        this.configStore.saveConfiguration(this.newConfiguration, new ResultCallback<Void>() {
            @Override
            public void onSuccess(final Void data) {
                // Copying onto the current configuration only after storage accepts the new one
                // keeps memory and storage in step; the callback receives newConfiguration, not
                // the updated current object.
                OfflineConfigurationFetchWorkflow.this.currentConfiguration.setWith(OfflineConfigurationFetchWorkflow.this.newConfiguration);
                callback.onSuccess(OfflineConfigurationFetchWorkflow.this.newConfiguration);
            }

            @Override
            public void onFailure(MposError error) {
                callback.onFailure(error);
            }
        });
    }
}
