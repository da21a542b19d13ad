/*
 * Lists the readers whitelisted for the current merchant with a GET to
 * merchants/<merchantId>/readers on API version v2.1. The response is mapped to
 * BackendWhitelistedAccessoriesServiceResponseDTO.
 */
package io.mpos.accessory.services;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

public class WhitelistedAccessoriesService extends BaseTransactionRequest {

    public WhitelistedAccessoriesService(DeviceInformation deviceInformation,
                                         ProviderUrls providerUrls, ResponseCallback<BackendWhitelistedAccessoriesServiceResponseDTO> callback, ProviderMode providerMode,
                                         ProviderOptions options) {
        super(deviceInformation, providerUrls, callback, providerMode, options);

        // The merchant id comes from the base class at construction, so it must already be
        // available then.
        setPath("merchants/" + getMerchantId() + "/readers");
    }

    @Override
    public void execute() {
        get(getUrl(), BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }

}
