package io.sydatra.payserver.server.service.resource;

import io.sydatra.payserver.bridge.model.server.DeviceInformation;

import java.util.List;

/**
 * The device list sent to clients.
 */
public interface DeviceListComposer {
    List<DeviceInformation> compose();
}
