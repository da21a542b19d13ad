/*
 * Looks up configured devices. getDevice is empty when no device has the identifier.
 */
package io.sydatra.payserver.server.service.resource;

import java.util.Collection;
import java.util.Optional;

/**
 * The configured devices, by identifier.
 */
public interface DeviceRepository {
    Collection<Device> getAll();

    Optional<Device> getDevice(String deviceIdentifier);
}
