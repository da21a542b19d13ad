/*
 * Wraps a list of DeviceInformation entries. The setter keeps the given list reference without
 * copying it, so later changes to that list show up in this response.
 */
package io.sydatra.payserver.bridge.model.message.response;

import io.sydatra.payserver.bridge.model.server.DeviceInformation;

import java.util.List;

/**
 * The configured devices, each with the resource path that addresses it.
 */
public class GetDevicesResponse {
    private List<DeviceInformation> devices;

    public List<DeviceInformation> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceInformation> devices) {
        this.devices = devices;
    }

    /**
     * Each entry prints through DeviceInformation.toString: identifier, name, type, comlink and
     * resource.
     */
    @Override
    public String toString() {
        return "GetDevicesResponse{" +
                "devices=" + devices +
                '}';
    }
}
