/*
 * Produces a holder pairing the whitelisted accessory set with an error: the set and a null error
 * on success, or a null set and the error on failure. A cache hit, keyed by the merchant
 * identifier, converts the stored raw reader list and returns at once. A miss starts
 * WhitelistedAccessoriesService and blocks the calling thread on a one-count latch, which the
 * response callback releases after storing result. Only the backend path refreshes the cache and
 * the resource handler's processing options.
 */
package io.mpos.accessory.processor;

import io.mpos.accessory.services.WhitelistedAccessoriesService;
import io.mpos.errors.MposError;
import io.mpos.network.request.AbstractRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ResourceHandler;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.internal.abort.ProcessingOptionsContainer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Looks up the whitelisted accessories, from the cache if present, else from
 * the backend, blocking until the backend has answered.
 */
public class WhitelistLookupTask implements Callable {
    private DeviceInformation deviceInformation;
    private ProviderUrls providerUrls;
    private ProviderOptions providerOptions;
    private DTOConversionHelper dtoHelper = new DTOConversionHelper();
    /**
     * The latch starts at one and is counted down once per response, so an instance is built for a
     * single backend lookup. The callback writes result and it is read only after await returns,
     * which CountDownLatch orders between the two threads.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    private TwoValueHolder<Set<WhitelistAccessory>, MposError> result;
    private WhitelistCache whitelistCache;
    private ResourceHandler resourceHandler;

    /**
     * The provider must be a DefaultProvider. Device information, options and the resource handler
     * come from it, while the cache is passed in so the caller and this task share one instance.
     */
    public WhitelistLookupTask(Provider provider, ProviderUrls providerUrls,
            WhitelistCache whitelistCache) {
        DefaultProvider defaultProvider = (DefaultProvider) provider;
        this.deviceInformation = defaultProvider.getPlatformToolkit().getDeviceInformation();
        this.whitelistCache = whitelistCache;
        this.providerUrls = providerUrls;
        this.providerOptions = defaultProvider.getProviderOptions();
        this.resourceHandler = defaultProvider.getResourceHandler();
    }

    public TwoValueHolder<Set<WhitelistAccessory>, MposError> lookupWhitelist()
            throws InterruptedException {

        // The cached value is the raw reader list as the backend sent it, not converted
        // WhitelistAccessory objects, so it is converted again on every hit.
        List cachedWhitelist = (List) this.whitelistCache
                .get(providerOptions.getMerchantIdentifier());
        Log.d("LookupWhitelistedAccTask",
                "cache has file=" + (cachedWhitelist != null));

        // A cache hit skips the backend, leaves the resource handler's processing options as they
        // were and never touches the latch.
        if (cachedWhitelist != null) {
            @SuppressWarnings("unchecked")
            Set<WhitelistAccessory> whitelistAccessories = dtoHelper
                    .createWhiteListAccessoriesFromBackendWhitelistReadersDTO(cachedWhitelist);
            return new TwoValueHolder<Set<WhitelistAccessory>, MposError>(
                    whitelistAccessories, null);
        } else {
            Log.d("LookupWhitelistedAccTask", "asking the cloud.");

            WhitelistedAccessoriesService service = new WhitelistedAccessoriesService(
                    deviceInformation, providerUrls,
                    new ResponseCallback<BackendWhitelistedAccessoriesServiceResponseDTO>() {
                        @Override
                        public void onSuccess(
                                AbstractRequest abstractRequest,
                                BackendWhitelistedAccessoriesServiceResponseDTO backendDto) {
                            // Storing the raw readers first means the next lookup for this
                            // merchant is served from the cache.
                            whitelistCache.put(providerOptions
                                    .getMerchantIdentifier(), backendDto
                                    .getData().getWhitelistReaders());

                            ProcessingOptionsContainer processingOptionsContainer = dtoHelper
                                    .createProcessingOptionsFromProcessingOptionsDTO(backendDto
                                            .getData().getProcessingOptions());
                            // Processing options from the same response are pushed into the
                            // resource handler before the accessory set is returned.
                            resourceHandler
                                    .setProcessingOptionsContainer(processingOptionsContainer);

                            @SuppressWarnings("unchecked")
                            Set<WhitelistAccessory> whitelistAccessories = dtoHelper
                                    .createWhiteListAccessoriesFromBackendWhitelistReadersDTO(backendDto
                                            .getData().getWhitelistReaders());
                            result = new TwoValueHolder<Set<WhitelistAccessory>, MposError>(
                                    whitelistAccessories, null);
                            // Counting down only after result is assigned lets the waiting thread
                            // read the complete holder.
                            latch.countDown();
                        }

                        @Override
                        public void onError(AbstractRequest abstractRequest,
                                MposError mposError) {
                            result = new TwoValueHolder<Set<WhitelistAccessory>, MposError>(
                                    null, mposError);
                            latch.countDown();
                        }
                    }, providerOptions.getProviderMode(), providerOptions);
            service.execute();
            // Blocks without a timeout until onSuccess or onError counts the latch down; an
            // interrupt surfaces to the caller as InterruptedException.
            latch.await();
            return result;
        }
    }

    @Override
    public Object call() throws InterruptedException {
        // Delegates directly. The raw Callable returns Object, so AccessoryProcessor's
        // continuation relies on the value being the holder from lookupWhitelist.
        return lookupWhitelist();
    }
}
