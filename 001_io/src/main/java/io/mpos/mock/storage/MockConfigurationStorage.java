/*
 * Configuration storage that keeps nothing. Save and delete only log and report success. Load
 * builds a new OfflineConfiguration on every call from the shared DefaultMockConfiguration
 * settings, using the whitelist and processing-options factories made from the provider in the
 * constructor. When those settings do not say PRESENT, load fails with SDK_CONFIGURATION_MISSING.
 */
package io.mpos.mock.storage;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.mock.support.MockMerchantDetailsFactory;
import io.mpos.mock.support.MockProcessingOptionsFactory;
import io.mpos.mock.support.MockWhitelistFactory;
import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.OfflineConfiguration;
import io.mpos.errors.ErrorType;

import java.util.ArrayList;

public final class MockConfigurationStorage implements ConfigurationStorage {

    /**
     * Fetched once at construction, while load reads its behaviors again on each call.
     */
    private MockConfiguration mockConfiguration = DefaultMockConfiguration.getInstance();

    private MockWhitelistFactory accessoryWhitelistMapper;

    private MockProcessingOptionsFactory processingOptionsMapper;

    public MockConfigurationStorage(Provider provider) {
        accessoryWhitelistMapper = new MockWhitelistFactory(provider);
        processingOptionsMapper = new MockProcessingOptionsFactory();
    }

    @Override
    public final void saveConfiguration(Configuration configuration,
                                        ResultCallback<Void> callback) {
        Log.i("MockTxStorage", "setConfiguration");
        // The given configuration is discarded, and the callback runs on the calling thread before
        // this method returns.
        callback.onSuccess(null);
    }

    @Override
    public final void loadConfiguration(ResultCallback<Configuration> callback) {
        Log.i("MockTxStorage", "getConfiguration");
        // Only PRESENT builds a configuration, so any other behavior value takes the failure
        // branch.
        if (this.mockConfiguration.getOfflineConfigurationBehavior() == MockConfiguration.OfflineConfigurationBehavior.PRESENT) {

            MockMerchantDetailsFactory merchantDetailFactory = new MockMerchantDetailsFactory();

            // This local shadows the field of the same name, so "this." is used to reach the
            // field's behavior settings.
            OfflineConfiguration mockConfiguration = new OfflineConfiguration();
            mockConfiguration
                    .setWhitelistAccessories(this.accessoryWhitelistMapper.getWhitelistAccessories(this.mockConfiguration.getWhitelistBehavior()));
            mockConfiguration
                    .setProcessingOptionsContainer(this.processingOptionsMapper.createProcessingOptions(this.mockConfiguration));
            // Every load reports the same fixed active token and an empty deprecated-token list.
            mockConfiguration.setActiveToken(new ConfigurationToken("834ec9da-f258-45aa-a7e6-4ec7cb80b8da"));
            mockConfiguration.setDeprecatedTokens(new ArrayList<ConfigurationToken>());
            mockConfiguration.setMerchantDetails(merchantDetailFactory.createMerchantDetails());
            callback.onSuccess(mockConfiguration);
        }
        else {
            callback.onFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, "Mocked OfflineConfigurationBehavior.NOT_PRESENT"));
        }
    }

    @Override
    public final void deleteConfiguration(ResultCallback<Void> callback) {
        Log.i("MockTxStorage", "deleteConfiguration");
        callback.onSuccess(null);
    }


}
