/*
 * Reports a finished reader update to the backend. The constructor builds the path
 * readers/<identifier>/updates, converts the update context's SRED, PIN and generic component data
 * and its encryption requirements into one payload DTO, and stores the identifier for the
 * accessory header. execute() then only resolves the full URL and posts that payload as JSON,
 * expecting a BackendDataStatusResponseDTO.
 */
package io.mpos.backend.request.accessory;

import io.mpos.accessory.update.UpdateContext;
import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendNotifyAccessoryWasUpdatedServicePayloadDTO;

/**
 * Notifies the backend that a reader was updated.
 */
public final class AccessoryUpdateRequest extends MerchantAuthRequest {

    /**
     * Built once in the constructor and final, so every execute() call on the same instance posts
     * the same body.
     */
    private final BackendNotifyAccessoryWasUpdatedServicePayloadDTO payload;

    public AccessoryUpdateRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback<BackendDataStatusResponseDTO> responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions, final String identifier, final UpdateContext updateContext) {
        super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

        // The path is relative: getRequestName() prefixes the label and the API version, so with
        // the default "v2" and identifier "abc" the URL is label + "v2/readers/abc/updates".
        StringBuilder path = new StringBuilder();
        path.append("readers");
        path.append("/");
        path.append(identifier);
        path.append("/");
        path.append("updates");
        setPath(path.toString());

        DTOConversionHelper dtoConversionHelper = new DTOConversionHelper();

        // The component DTOs come from the SRED, PIN and generic configs of the update context;
        // the generic one is passed as the last constructor argument after the encryption, SRED
        // and PIN entries.
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO sredSoftware = dtoConversionHelper.createComponentInformationDTOFromComponentInformation(updateContext.getSredConfig());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO pinSoftware = dtoConversionHelper.createComponentInformationDTOFromComponentInformation(updateContext.getPinConfig());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO os = dtoConversionHelper.createComponentInformationDTOFromComponentInformation(updateContext.getGenericConfig());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO encryptionInformationDTO = dtoConversionHelper.createEncryptionInformationDTOFromEncryptionInformation(updateContext.getRequirements());

        this.payload = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO(encryptionInformationDTO, sredSoftware, pinSoftware, os);
        // A non-empty identifier makes getHeaders() add an X-Accessory-Id header to the POST.
        this.accessoryId = identifier;
    }

    @Override
    public final void execute() {
        final String requestName = getRequestName();

        postJson(requestName, this.payload, BackendDataStatusResponseDTO.class);
    }

}
