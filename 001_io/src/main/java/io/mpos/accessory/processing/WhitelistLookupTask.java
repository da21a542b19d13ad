/*
 * Produces the whitelisted accessories for the merchant named in the provider options, returned as
 * a pair holding either the set or an MposError. call() first looks in the whitelist cache under
 * the merchant identifier, and a hit is converted and returned at once without a backend request.
 * On a miss it sends a WhitelistedAccessoriesRequest and blocks on a one-count latch until the
 * response callback fills in the result. A successful response also refills the cache and replaces
 * the configuration's processing options. Because the latch counts down only once, a later miss on
 * the same instance no longer waits and returns whatever result holds at that moment.
 */
package io.mpos.accessory.processing;

import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.backend.request.accessory.WhitelistedAccessoriesRequest;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Callable for looking up the whitelisted accessories.
 * Uses the cached whitelist if present, otherwise asks the backend.
 */
public final class WhitelistLookupTask implements Callable {

    private final DeviceInformation deviceInformation;
    private final ProviderEndpoints backendClient;
    final WhitelistCache whitelistCache;
    final ProviderOptions providerOptions;
    final AbstractConfiguration configuration;
    DTOConversionHelper converter = new DTOConversionHelper();

    /**
     * Counted down once by whichever response branch runs, so the asynchronous response can be
     * handed back from call() synchronously.
     */
    CountDownLatch latch = new CountDownLatch(1);
    /**
     * Written by the callback before countDown; the countDown/await pairing makes that write
     * visible to the thread returning it from call().
     */
    TwoValueHolder<Set<WhitelistAccessory>, MposError> result;

    /**
     * Create a new task that asks the backend for the whitelist data of this merchant,
     * if not already held in the cache.
     *
     * @param deviceInformation
     * @param providerOptions the ProviderOptions to use (containing the merchantIdentifier)
     * @param backendClient
     * @param whitelistCache Cache holding the whitelist data returned by the backend
     */
    public WhitelistLookupTask(DeviceInformation deviceInformation, ProviderOptions providerOptions,
            Configuration configuration, ProviderEndpoints backendClient, WhitelistCache whitelistCache) {
        this.deviceInformation = deviceInformation;
        this.providerOptions = providerOptions;
        // Any Configuration passed in must be an AbstractConfiguration, otherwise this cast throws
        // ClassCastException during construction.
        this.configuration = (AbstractConfiguration) configuration;
        this.whitelistCache = whitelistCache;
        this.backendClient = backendClient;
    }

    @Override
    public final Object call() throws InterruptedException {
        // check for whitelist existence in the cache
        List whitelist = (List) whitelistCache.get(providerOptions.getMerchantIdentifier());

        Log.d("LookupWhitelistedAccTask", "cache has file=" + (whitelist != null));
        // A cached entry is the raw reader list stored by onSuccess below, so the same converter
        // applies; processing options are updated only on a fresh backend response, never on this
        // path.
        if (whitelist != null) {
            Set<WhitelistAccessory> whiteListAccessories = converter.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(whitelist);
            return new TwoValueHolder<Set<WhitelistAccessory>, MposError>(whiteListAccessories, null);
        }
        Log.d("LookupWhitelistedAccTask", "asking the cloud.");
        WhitelistedAccessoriesRequest request = new WhitelistedAccessoriesRequest(deviceInformation, backendClient, new ResponseCallback() {
            @Override
            public void onFailure(ApiRequest request, MposError error) {
                // The set is null and the error is filled; cache and configuration stay unchanged,
                // so the next call asks the backend again.
                result =  new TwoValueHolder<Set<WhitelistAccessory>, MposError>(null, error);
                latch.countDown();
            }

            @Override
            public void onSuccess(ApiRequest request, Object response) {
                BackendWhitelistedAccessoriesServiceResponseDTO dto = (BackendWhitelistedAccessoriesServiceResponseDTO) response;
                // Stored under the same merchant identifier read at the top of call(), so a later
                // call on any task sharing this cache takes the cached path.
                whitelistCache.put(providerOptions.getMerchantIdentifier(), dto.getData().getWhitelistReaders());
                ProcessingOptionsContainer processingOptions = converter.createProcessingOptionsFromProcessingOptionsDTO(dto.getData().getProcessingOptions());
                // Replaces the configuration's processing options as a side effect of the lookup.
                configuration.setProcessingOptionsContainer(processingOptions);

                Set<WhitelistAccessory> whiteListAccessories = converter.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(dto.getData().getWhitelistReaders());

                result =  new TwoValueHolder<Set<WhitelistAccessory>, MposError>(whiteListAccessories, null);
                latch.countDown();
            }
        }, providerOptions.getProviderMode(), providerOptions);
        request.execute();
        // Waits without a timeout; if neither callback method ever runs, this thread blocks until
        // interrupted, which surfaces as the InterruptedException declared by call().
        latch.await();
        return result;
    }


}
