/*
 * Reports an accessory's state after an update with one authenticated POST. The constructor
 * converts the update context's encryption requirements and its SRED, PIN and generic
 * configurations into a payload DTO. execute posts that prebuilt payload and hands the status
 * answer to the listener. The context is read only at construction, so later changes to it are not
 * sent.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.accessory.update.UpdateContext;
import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendNotifyAccessoryWasUpdatedServicePayloadDTO;

/**
 * Tells the backend which encryption and component versions an accessory has after an update:
 * POST readers/&lt;id&gt;/updates.
 */
public class NotifyAccessoryUpdatedService extends MerchantAuthService {

    /**
     * Built once in the constructor and sent unchanged on every execute call.
     */
    private final BackendNotifyAccessoryWasUpdatedServicePayloadDTO payload;

    public NotifyAccessoryUpdatedService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions, String accessoryIdentifier, UpdateContext updateInfo) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.accessoryIdentifier = accessoryIdentifier;
        setEndPoint("readers/" + accessoryIdentifier + "/updates");

        // The DTO constructor takes its arguments by position, in this order: requirements, SRED,
        // PIN, generic configuration.
        DTOConversionHelper dtoConversionHelper = new DTOConversionHelper();
        // The generic configuration is the os component.
        this.payload = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO(
                dtoConversionHelper.createEncryptionInformationDTOFromEncryptionInformation(updateInfo.getRequirements()),
                dtoConversionHelper.createComponentInformationDTOFromComponentInformation(updateInfo.getSredConfig()),
                dtoConversionHelper.createComponentInformationDTOFromComponentInformation(updateInfo.getPinConfig()),
                dtoConversionHelper.createComponentInformationDTOFromComponentInformation(updateInfo.getGenericConfig()));
    }

    /**
     * Unlike the v2.1 accessory services, this class does not override getApiVersion, so the
     * request uses whatever version the base service gives.
     */
    public void execute(HttpServiceListener<BackendDataStatusResponseDTO> listener) {
        this.httpServiceListener = listener;
        postJson(createServiceUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
