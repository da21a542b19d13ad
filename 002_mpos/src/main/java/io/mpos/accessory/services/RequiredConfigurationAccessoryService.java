/*
 * Fetches the required configuration for one reader with a GET to
 * readers/<readerId>/requiredConfiguration. The response is mapped to
 * BackendAccessoryServicesResponseDTO, the same type the firmware and software requests use.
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
 * This class is responsible to get the required configuration of a reader.
 */

public class RequiredConfigurationAccessoryService extends BaseTransactionRequest {

    public RequiredConfigurationAccessoryService(DeviceInformation deviceInformation,
                                                 ProviderUrls providerUrls,
                                                 ResponseCallback callback,
                                                 ProviderMode providerMode,
                                                 ProviderOptions options,
                                                 String readerId) {
        super(deviceInformation, providerUrls, callback, providerMode, options);

        // The reader id is embedded in the path at construction and also kept in the inherited
        // field.
        setPath("readers/" + readerId + "/requiredConfiguration");
        this.readerId = readerId;
    }

    @Override
    public void execute() {
        get(getUrl(), BackendAccessoryServicesResponseDTO.class);
    }
}
