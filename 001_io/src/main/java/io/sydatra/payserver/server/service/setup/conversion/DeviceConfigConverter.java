package io.sydatra.payserver.server.service.setup.conversion;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.sydatra.payserver.bridge.model.server.DeviceInformation;
import io.sydatra.payserver.server.service.setup.config.model.DeviceConfig;

/**
 * Turns a configured device into what the SDK and the clients need.
 */
public interface DeviceConfigConverter {
    AccessoryParameters toAccessoryParameters(DeviceConfig deviceConfig);

    DeviceInformation toDeviceInformation(DeviceConfig deviceConfig);
}
