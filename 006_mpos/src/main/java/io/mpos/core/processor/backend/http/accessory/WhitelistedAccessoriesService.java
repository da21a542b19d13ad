/*
 * Fetches the merchant's reader whitelist with one authenticated GET. The endpoint is built from
 * the merchant identifier at construction. The answer is parsed into the same whitelist DTO that
 * ProvisionAccessoryService returns.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;


/**
 * Lists the readers whitelisted for the merchant: GET v2.1 merchants/&lt;merchantId&gt;/readers.
 */
public class WhitelistedAccessoriesService extends MerchantAuthService {

    public WhitelistedAccessoriesService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions) {
        super(deviceInformation, environmentUrls, providerOptions);
        // Built once from the merchant identifier known after the base constructor, so each
        // instance serves that one merchant.
        setEndPoint("merchants/" + getMerchantIdentifier() + "/readers");
    }

    public void execute(HttpServiceListener<BackendWhitelistedAccessoriesServiceResponseDTO> listener) {
        this.httpServiceListener = listener;
        getJson(createServiceUrl(), BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return API_VERSION_V2_1;
    }
}
