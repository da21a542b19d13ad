package io.sydatra.payserver.server.service.resource;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.sydatra.payserver.bridge.model.server.DeviceInformation;

/**
 * A configured card reader: what clients see of it, how the SDK reaches it, and whether it is
 * connected right now.
 */
public class Device {
    private final DeviceInformation information;
    private final AccessoryParameters accessoryParameters;
    private final DeviceConnection deviceConnection = new DeviceConnection();

    public Device(DeviceInformation information, AccessoryParameters accessoryParameters) {
        this.information = information;
        this.accessoryParameters = accessoryParameters;
    }

    public DeviceInformation getInformation() {
        return information;
    }

    public AccessoryParameters getAccessoryParameters() {
        return accessoryParameters;
    }

    public DeviceConnection getDeviceConnection() {
        return deviceConnection;
    }
}
