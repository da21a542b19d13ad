/*
 * Fetches the required software and its download information for one reader with a GET to
 * readers/<readerId>/requiredSoftware. The response is parsed into
 * BackendAccessoryServicesResponseDTO.
 */
package io.mpos.accessory.services;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryServicesResponseDTO;

/**
 * This class is responsible to get required software file download url.
 */

public class RequiredSoftwareAccessoryService extends BaseTransactionRequest {


    public RequiredSoftwareAccessoryService(DeviceInformation deviceInformation,
                                            ProviderUrls providerUrls,
                                            ResponseCallback callback,
                                            ProviderMode providerMode,
                                            ProviderOptions options,
                                            String readerId) {
        super(deviceInformation, providerUrls, callback, providerMode, options);

        // The path is fixed at construction, so one instance serves a single reader.
        setPath("readers/" + readerId + "/requiredSoftware");
        this.readerId = readerId;
    }

    @Override
    public void execute() {
        get(getUrl(), BackendAccessoryServicesResponseDTO.class);
    }
}
