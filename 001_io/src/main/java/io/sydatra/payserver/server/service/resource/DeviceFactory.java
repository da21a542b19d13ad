/*
 * Builds a Device from one configured device entry.
 */
package io.sydatra.payserver.server.service.resource;

import io.sydatra.payserver.server.service.setup.config.model.DeviceConfig;

public interface DeviceFactory {
    Device create(DeviceConfig deviceConfig);
}
