/*
 * Keeps the injected devices in a map keyed by identifier for listing and lookup.
 */
package io.sydatra.payserver.server.service.resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

public class DeviceRepositoryImpl implements DeviceRepository {

    private Map<String, Device> deviceMap = new HashMap<>();

    @Inject
    public DeviceRepositoryImpl(List<Device> deviceList) {
        // Devices with the same identifier collide, and the last one in the list wins.
        deviceList.forEach(device -> deviceMap.put(device.getInformation().getIdentifier(), device));
    }

    @Override
    public Collection<Device> getAll() {
        return deviceMap.values();
    }

    @Override
    public Optional<Device> getDevice(String deviceIdentifier) {
        // Returns an empty Optional for an unknown identifier.
        return Optional.ofNullable(deviceMap.get(deviceIdentifier));
    }
}
