/*
 * Registers an accessory for the merchant with one authenticated PUT. The caller-built payload is
 * the body, and the merchant's updated whitelist is the typed answer. The constructor resolves the
 * endpoint from the merchant identifier, and execute stores the listener before sending.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

/**
 * Registers an accessory with the merchant: PUT v2.1 merchants/&lt;merchantId&gt;/readers, the path
 * WhitelistedAccessoriesService reads. The answer is the merchant's new whitelist.
 */
public class ProvisionAccessoryService extends MerchantAuthService {

    private final BackendProvisionAccessoryPayloadDTO payload;

    public ProvisionAccessoryService(BackendProvisionAccessoryPayloadDTO payload, EnvironmentUrls environmentUrls, DeviceInformation deviceInformation, ProviderOptions providerOptions) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.payload = payload;
        // Called after super returns, so the merchant identifier is baked into the path at
        // construction. A later change to that identifier does not reach this instance.
        setEndPoint("merchants/" + getMerchantIdentifier() + "/readers");
    }

    public void execute(HttpServiceListener<BackendWhitelistedAccessoriesServiceResponseDTO> listener) {
        this.httpServiceListener = listener;
        putJson(createServiceUrl(), payload, BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return API_VERSION_V2_1;
    }
}
