/*
 * Finds the current merchant's whitelisted accessories, first in the whitelist cache and otherwise
 * from the backend. It is meant to run through call() on a background thread. On a cache miss it
 * starts the asynchronous whitelist service and blocks on a latch until one of the callbacks
 * stores the outcome. A backend success also writes the reader list to the cache and puts the
 * processing options into the configuration, while a cache hit does neither. The outcome is a
 * holder with accessories and no error, or no accessories and an error.
 */
package io.mpos.sydatra.service;

import io.mpos.errors.MposError;
import io.mpos.network.http.HttpService;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.core.processor.backend.http.accessory.WhitelistedAccessoriesService;
import io.mpos.core.EnvironmentUrls;
import io.mpos.internal.abort.ProcessingOptionsContainer;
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

public class LookupWhitelistedAccessoriesTask implements Callable {

    private final DeviceInformation deviceInformation;
    private final ProviderOptions providerOptions;
    /**
     * Stored as AbstractConfiguration because setProcessingOptionsContainer is called on that
     * type. The constructor's cast throws ClassCastException for any other Configuration
     * implementation.
     */
    private final AbstractConfiguration configuration;
    private final EnvironmentUrls serviceContext;
    private final WhitelistCache whitelistCache;

    private DTOConversionHelper conversionHelper = new DTOConversionHelper();
    /**
     * Counted down once by whichever HTTP callback runs. A count of one fits a single lookup, and
     * BackendAccessoryProcessor creates a fresh task for each fetch.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Written by the HTTP callback and read after the latch wait. The latch orders that write
     * before the read.
     */
    private TwoValueHolder<Set<WhitelistAccessory>, MposError> result;

    public LookupWhitelistedAccessoriesTask(final DeviceInformation deviceInformation,
                                            final ProviderOptions providerOptions,
                                            final Configuration configuration,
                                            final EnvironmentUrls serviceContext,
                                            final WhitelistCache whitelistCache) {
        this.deviceInformation = deviceInformation;
        this.providerOptions = providerOptions;
        this.configuration = (AbstractConfiguration) configuration;
        this.whitelistCache = whitelistCache;
        this.serviceContext = serviceContext;
    }

    /**
     * Returns immediately on a cache hit. On a miss it blocks the calling thread until the backend
     * answers, and throws InterruptedException if the wait is interrupted.
     */
    public TwoValueHolder<Set<WhitelistAccessory>, MposError> lookupWhitelistedAccessories() throws InterruptedException {

        // The cache holds the raw reader DTO list stored by the success callback below or by
        // provisionAccessory, and the lookup key is the merchant identifier.
        List plainBackendAccessoriesDTOsMaybeFromCache = (List) whitelistCache.get(providerOptions.getMerchantIdentifier());
        Log.d("LookupWhitelistedAccTask", "cache has file="+ (plainBackendAccessoriesDTOsMaybeFromCache !=null));

        if(plainBackendAccessoriesDTOsMaybeFromCache !=null) {
            //From Cache
            Set<WhitelistAccessory> accessories =
                    conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(plainBackendAccessoriesDTOsMaybeFromCache);
            return new TwoValueHolder<>(accessories, null);
        } else {
            //Cloud

            Log.d("LookupWhitelistedAccTask", "asking the cloud.");

            // The request completes through the listener, so this thread goes on to the latch wait
            // below.
            new WhitelistedAccessoriesService(deviceInformation, serviceContext, providerOptions).execute(
                    new HttpServiceListener<BackendWhitelistedAccessoriesServiceResponseDTO>() {

                        @Override
                        public void onHTTPServiceSuccess(HttpService service, BackendWhitelistedAccessoriesServiceResponseDTO data) {

                            // The untranslated reader list is cached, the same form that the cache
                            // branch above converts, so both paths use one conversion.
                            whitelistCache.put(providerOptions.getMerchantIdentifier(), data.getData().getWhitelistReaders());

                            // Update managed configuration with processing options
                            ProcessingOptionsContainer processingOptionsContainer =
                                    conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(data.getData().getProcessingOptions());
                            configuration.setProcessingOptionsContainer(processingOptionsContainer);

                            Set<WhitelistAccessory> accessories =
                                    conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(
                                            data.getData().getWhitelistReaders());
                            result = new TwoValueHolder<>(accessories, null);
                            latch.countDown();
                        }

                        @Override
                        public void onHTTPServiceFailure(HttpService service, MposError error) {
                            // The failure keeps the backend's error as is, with no accessories.
                            result = new TwoValueHolder<>(null, error);
                            latch.countDown();
                        }
                    });

            // Blocks until one of the two callbacks counts down, after which result holds that
            // callback's outcome.
            latch.await();
            return result;
        }
    }

    /**
     * Callable entry point used by Task.callInBackground. The raw Callable type lets the holder be
     * returned as Object.
     */
    @Override
    public Object call() throws InterruptedException {
        return lookupWhitelistedAccessories();
    }

}
