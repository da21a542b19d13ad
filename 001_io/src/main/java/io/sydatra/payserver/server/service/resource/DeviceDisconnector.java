/*
 * Releases device connections, either all of them or all but one.
 */
package io.sydatra.payserver.server.service.resource;

public interface DeviceDisconnector {
    void disconnectFromAll();

    void disconnectFromOtherDevices(Device currentDevice);
}
