/*
 * Builds a Device by passing its config to the converter twice: once for the information clients
 * see, and once for the SDK's accessory parameters.
 */
package io.sydatra.payserver.server.service.resource;

import io.sydatra.payserver.server.service.setup.config.model.DeviceConfig;
import io.sydatra.payserver.server.service.setup.conversion.DeviceConfigConverter;

import javax.inject.Inject;

public class DeviceFactoryImpl implements DeviceFactory {
    private DeviceConfigConverter deviceConfigConverter;

    @Inject
    public DeviceFactoryImpl(DeviceConfigConverter deviceConfigConverter) {
        this.deviceConfigConverter = deviceConfigConverter;
    }

    @Override
    public Device create(DeviceConfig deviceConfig) {
        // Each call returns a new Device, whose connection starts disconnected.
        return new Device(deviceConfigConverter.toDeviceInformation(deviceConfig), deviceConfigConverter.toAccessoryParameters(deviceConfig));
    }
}
