/*
 * Reports the versions now on a reader by posting to readers/<readerId>/updates. The payload is
 * built once in the constructor from UpdateStatus: DTOConversionHelper converts its firmware,
 * software and configuration components and its encryption information into DTOs. execute only
 * posts this prepared payload and expects a BackendDataStatusResponseDTO back.
 */
package io.mpos.accessory.services;

import io.mpos.accessory.update.UpdateStatus;
import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendNotifyAccessoryWasUpdatedServicePayloadDTO;

/**
 * This class is responsible to notify a accessory was updated, send new versions with this method.
 */

public class NotifyAccessoryUpdatedService extends BaseTransactionRequest {

    /**
     * Final and built during construction, so later changes to the UpdateStatus object do not
     * reach the request.
     */
    private final BackendNotifyAccessoryWasUpdatedServicePayloadDTO payload;

    public NotifyAccessoryUpdatedService(DeviceInformation deviceInformation,
                                         ProviderUrls providerUrls,
                                         ResponseCallback<BackendDataStatusResponseDTO> callback,
                                         ProviderMode providerMode,
                                         ProviderOptions options,
                                         String readerId, UpdateStatus updateStatus) {
        super(deviceInformation, providerUrls, callback, providerMode, options);

        setPath("readers/" + readerId + "/updates");

        // One converter turns all four parts of the status; each part is read from updateStatus
        // here, so updateStatus must be non-null.
        DTOConversionHelper converter = new DTOConversionHelper();
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO firmware = converter.createComponentInformationDTOFromComponentInformation(updateStatus.getFirmware());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO software = converter.createComponentInformationDTOFromComponentInformation(updateStatus.getSoftware());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO config = converter.createComponentInformationDTOFromComponentInformation(updateStatus.getConfiguration());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO encryption = converter.createEncryptionInformationDTOFromEncryptionInformation(updateStatus.getEncryption());

        // The DTO takes encryption first, then firmware, software and config, which is not the
        // order in which they were converted.
        this.payload = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO(encryption, firmware, software, config);

        this.readerId = readerId;
    }


    @Override
    public void execute() {
        // POST with the prepared payload; the base class handles the response.
        postJson(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
