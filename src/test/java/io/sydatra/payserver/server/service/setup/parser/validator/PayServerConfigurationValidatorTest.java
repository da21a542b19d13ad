/*
 * Checks that the setup-configuration validator reports DEVICE_INVALID with a readable reason for
 * a WiFi device that lacks a remote or a port, and for two devices sharing one identifier. It also
 * checks that a single valid USB device passes with no error. Each case builds a config file with
 * one empty server entry plus the given devices, then reads back the validator's error, or null
 * when there is none.
 */
package io.sydatra.payserver.server.service.setup.parser.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.sydatra.payserver.bridge.model.server.DeviceComlink;
import io.sydatra.payserver.bridge.model.server.DeviceType;
import io.sydatra.payserver.server.service.setup.parser.PayServerError;
import io.sydatra.payserver.server.service.setup.parser.RawConfigFile;
import io.sydatra.payserver.server.service.setup.parser.RawDeviceConfig;
import io.sydatra.payserver.server.service.setup.parser.RawServerConfig;
import io.sydatra.payserver.server.service.setup.parser.model.ConfigFileError;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** A config.yaml that fails these checks stops the server with the reason. */
public class PayServerConfigurationValidatorTest {

    /**
     * Every device gets type VERIFONE and name "reader", so only identifier, link type, remote and
     * port vary between cases; the name shows up in the expected reason texts.
     */
    private static RawDeviceConfig device(String identifier, DeviceComlink comlink, String remote, String port) {
        RawDeviceConfig device = new RawDeviceConfig();
        device.setIdentifier(identifier);
        device.setName("reader");
        device.setType(DeviceType.VERIFONE);
        device.setComlink(comlink);
        device.setRemote(remote);
        device.setPort(port);
        return device;
    }

    /**
     * Gives null when validation passes, so a test can assert that no error occurred; calling
     * getCode on that null would throw a NullPointerException.
     */
    private static PayServerError<?> error(RawDeviceConfig... devices) {
        RawConfigFile file = new RawConfigFile();
        file.setRawServerConfigs(Collections.singletonList(new RawServerConfig()));
        file.setRawDeviceConfigs(Arrays.asList(devices));
        return new PayServerConfigurationValidator().validateSetupConfiguration(file).getError().orElse(null);
    }

    @Test
    public void wifiDeviceNeedsARemoteThenAPort() {
        // The empty remote string is expected to count as missing, just as null would.
        PayServerError<?> noRemote = error(device("a", DeviceComlink.WIFI, "", null));
        assertEquals(ConfigFileError.DEVICE_INVALID, noRemote.getCode());
        assertEquals("The device with identifier 'a' and name 'reader' has no 'remote' configured.", noRemote.getReason());
        // Once a remote is set, the port is checked next, so the reason switches to the port
        // message.
        assertEquals("The device with identifier 'a' and name 'reader' has no 'port' configured.",
                error(device("a", DeviceComlink.WIFI, "reader.local", null)).getReason());
    }

    @Test
    public void twoDevicesWithOneIdentifierAreRejected() {
        RawDeviceConfig first = device("a", DeviceComlink.USB, null, "/dev/ttyUSB0");
        // Identifier "a" is first and third in the list, with device "b" between them.
        PayServerError<?> duplicate = error(first, device("b", DeviceComlink.USB, null, "/dev/ttyUSB1"),
                device("a", DeviceComlink.USB, null, "/dev/ttyUSB2"));
        assertEquals(ConfigFileError.DEVICE_INVALID, duplicate.getCode());
        // The reason must not name the unrelated device "b", whose port is ttyUSB1.
        assertFalse(duplicate.getReason().contains("ttyUSB1"));
        // The same first device on its own passes, so the error above comes from the repeated
        // identifier, not from USB devices lacking a remote.
        assertEquals(null, error(first));
    }
}
