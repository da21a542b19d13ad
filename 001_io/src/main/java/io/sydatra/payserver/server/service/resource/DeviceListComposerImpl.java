/*
 * Builds the device list returned to clients. For each device in the repository it takes the
 * device information and sets its resource to the reverse-routed path of the execute-transaction
 * request for that device's identifier.
 */
package io.sydatra.payserver.server.service.resource;

import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.server.DeviceInformation;
import io.sydatra.payserver.server.processor.router.MessageProcessorReverseRouter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class DeviceListComposerImpl implements DeviceListComposer {

    private DeviceRepository deviceRepository;
    private MessageProcessorReverseRouter messageProcessorReverseRouter;

    @Inject
    public DeviceListComposerImpl(DeviceRepository deviceRepository, MessageProcessorReverseRouter messageProcessorReverseRouter) {
        this.deviceRepository = deviceRepository;
        this.messageProcessorReverseRouter = messageProcessorReverseRouter;
    }

    @Override
    public List<DeviceInformation> compose() {
        // The list order follows the repository's HashMap values, so it is unspecified.
        return deviceRepository.getAll().stream()
                .map(Device::getInformation)
                .map(deviceInformation -> {
                    Map<String, String> params = new HashMap<>();
                    params.put("deviceId", deviceInformation.getIdentifier());

                    // The "deviceId" key must match the placeholder name in the route. For
                    // identifier "42" it fills a ":deviceId" segment with "42". The information
                    // object is changed in place before it is collected.
                    deviceInformation.setResource(messageProcessorReverseRouter.resourcePathFor(MessageType.EXECUTE_TRANSACTION_REQUEST, params));
                    return deviceInformation;
                })
                .collect(Collectors.toList());
    }
}
