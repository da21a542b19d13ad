/*
 * Builds one GET request for a single reader. The constructor fixes the reader identifier and its
 * endpoint, and execute stores the listener and fetches the JSON as a
 * BackendAccessoryServicesResponseDTO.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryServicesResponseDTO;


/**
 * Lists the configuration files the backend requires on the accessory: GET readers/&lt;id&gt;/requiredConfiguration.
 */
public class AccessoryConfigurationService extends MerchantAuthService {

    public AccessoryConfigurationService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions, String accessoryIdentifier) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.accessoryIdentifier = accessoryIdentifier;
        // The endpoint is set once here, so an instance always targets the reader it was built
        // for; execute takes no identifier.
        setEndPoint("readers/" + accessoryIdentifier + "/requiredConfiguration");
    }

    public void execute(HttpServiceListener<BackendAccessoryServicesResponseDTO> listener) {
        // Assigned before getJson is called; each execute replaces any earlier listener.
        this.httpServiceListener = listener;
        getJson(createServiceUrl(), BackendAccessoryServicesResponseDTO.class);
    }
}
