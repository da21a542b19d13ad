/*
 * Disconnects connected devices from the repository, either all of them or all except a given one.
 * Both paths feed a stream into one routine that skips devices already disconnected.
 */
package io.sydatra.payserver.server.service.resource;

import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDisconnectorImpl implements DeviceDisconnector {
    private static final Logger logger = LoggerFactory.getLogger(DeviceDisconnectorImpl.class);

    private DeviceRepository deviceRepository;

    @Inject
    public DeviceDisconnectorImpl(DeviceRepository deviceRepository) {
        this.deviceRepository = deviceRepository;
    }

    @Override
    public void disconnectFromAll() {
        disconnect(deviceRepository.getAll().stream());
    }

    @Override
    public void disconnectFromOtherDevices(Device currentDevice) {
        // Exclusion uses equals, so the device passed in is kept connected while every other
        // device is handled.
        disconnect(deviceRepository.getAll().stream().filter(device -> !device.equals(currentDevice)));
    }


    private void disconnect(Stream<Device> devicesToCheck) {
        devicesToCheck
                .filter(device -> device.getDeviceConnection().isConnected())
                .forEach(device -> {
                    device.getDeviceConnection().getSdkAccessoryModuleProvider().disconnectDevice(error -> {
                        if (error != null) {
                            logger.error("An error occured when trying to disconnect", error);
                        }
                    });
                    // The connection is marked disconnected right after the request is made. The
                    // callback only logs an error and does not change this state.
                    device.getDeviceConnection().setDisconnected();
                });
    }
}
