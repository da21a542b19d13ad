/*
 * Registers a reader with the current merchant by sending the provisioning payload as a PUT to
 * merchants/<merchantId>/readers on API version v2.1. The response is mapped to the
 * whitelisted-readers DTO.
 */
package io.mpos.accessory.services;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

/**
 * This class is responsible to register a reader with the merchant.
 */

public class ProvisionAccessoryService extends BaseTransactionRequest {

    /**
     * Passed in by the caller and sent as the request body.
     */
    private BackendProvisionAccessoryPayloadDTO provisionPayload;

    public ProvisionAccessoryService(BackendProvisionAccessoryPayloadDTO provisionPayload, ProviderUrls providerUrls,
                                     DeviceInformation deviceInformation,
                                     ResponseCallback callback,
                                     ProviderMode providerMode,
                                     ProviderOptions options) {
        super(deviceInformation, providerUrls, callback, providerMode, options);

        // getMerchantId is called during construction, so the merchant id must be available from
        // the base state at that point.
        setPath("merchants/" + getMerchantId() + "/readers");

        this.provisionPayload = provisionPayload;
    }

    @Override
    public void execute() {
        // PUT, not POST, on the same path that WhitelistedAccessoriesService reads with GET.
        putJson(getUrl(), provisionPayload, BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
