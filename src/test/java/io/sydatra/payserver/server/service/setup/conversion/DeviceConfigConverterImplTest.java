/*
 * Checks that DeviceConfigConverterImpl turns a DeviceConfig into mPOS AccessoryParameters. The
 * device type chooses the accessory family, and the comlink chooses the connection type. For WIFI
 * the port string is read as a TCP port number next to the remote host. For BLUETOOTH it is kept
 * as a serial port name, with a secondary name beside it.
 */
package io.sydatra.payserver.server.service.setup.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.sydatra.payserver.bridge.model.server.DeviceComlink;
import io.sydatra.payserver.bridge.model.server.DeviceType;
import io.sydatra.payserver.server.service.setup.config.model.DeviceConfig;

import java.util.Arrays;

import org.junit.Test;

/** Each configured device is connected through the AccessoryParameters made here. */
public class DeviceConfigConverterImplTest {

    /**
     * The port is taken as a string because the same field carries a TCP port number or a device
     * path, depending on the comlink.
     */
    private static DeviceConfig device(DeviceType type, DeviceComlink comlink, String port) {
        DeviceConfig device = new DeviceConfig();
        device.setIdentifier("reader");
        device.setType(type);
        device.setComlink(comlink);
        device.setPort(port);
        return device;
    }

    @Test
    public void wifiDeviceConnectsOverTcpToItsRemoteAndPort() {
        // VERIFONE maps to VERIFONE_VIPA and WIFI maps to a TCP connection; the string "16107"
        // must come out as the int 16107.
        DeviceConfig device = device(DeviceType.VERIFONE, DeviceComlink.WIFI, "16107");
        device.setRemote("reader.local");
        device.setKeepAlive(true);
        // The idle text list is expected back as a String array in the same order.
        device.setIdleScreenText(Arrays.asList("Welcome", "to the shop"));
        AccessoryParameters parameters = new DeviceConfigConverterImpl().toAccessoryParameters(device);

        assertEquals(AccessoryFamily.VERIFONE_VIPA, parameters.getAccessoryFamily());
        assertEquals(AccessoryConnectionType.TCP, parameters.getAccessoryConnectionType());
        assertEquals("reader.local", parameters.getTcpRemote());
        assertEquals(16107, parameters.getTcpPort());
        assertTrue(parameters.isKeepAlive());
        assertArrayEquals(new String[]{"Welcome", "to the shop"}, parameters.getIdleText());
    }

    @Test
    public void bluetoothDeviceOpensItsSerialPorts() {
        // MIURA maps to MIURA_MPI and BLUETOOTH to SERIAL_PORT, and secondaryPort becomes the
        // secondary serial port name.
        DeviceConfig device = device(DeviceType.MIURA, DeviceComlink.BLUETOOTH, "/dev/rfcomm0");
        device.setSecondaryPort("/dev/rfcomm1");
        AccessoryParameters parameters = new DeviceConfigConverterImpl().toAccessoryParameters(device);

        assertEquals(AccessoryFamily.MIURA_MPI, parameters.getAccessoryFamily());
        assertEquals(AccessoryConnectionType.SERIAL_PORT, parameters.getAccessoryConnectionType());
        assertEquals("/dev/rfcomm0", parameters.getSerialPortName());
        assertEquals("/dev/rfcomm1", parameters.getSerialPortSecondaryName());
    }
}
