/*
 * Unlike the configuration and software services, this one is not bound to a reader. Each execute
 * call sets the identifier and endpoint, stores the listener and then issues the GET, so one
 * instance can serve several readers in turn.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryServicesResponseDTO;


/**
 * Lists the firmware files the backend requires on the accessory: GET readers/&lt;id&gt;/requiredFirmware.
 * The accessory identifier is given to execute.
 */
public class AccessoryFirmwareService extends MerchantAuthService {

    public AccessoryFirmwareService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions) {
        super(deviceInformation, environmentUrls, providerOptions);
    }

    public void execute(String accessoryIdentifier, HttpServiceListener<BackendAccessoryServicesResponseDTO> listener) {
        this.accessoryIdentifier = accessoryIdentifier;
        // Set before createServiceUrl is called, so the request uses this call's reader rather
        // than the one from an earlier call.
        setEndPoint("readers/" + accessoryIdentifier + "/requiredFirmware");
        this.httpServiceListener = listener;
        getJson(createServiceUrl(), BackendAccessoryServicesResponseDTO.class);
    }
}
