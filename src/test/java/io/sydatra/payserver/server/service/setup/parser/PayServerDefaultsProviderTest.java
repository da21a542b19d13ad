/*
 * Tests PayServerDefaultsProvider filling gaps in parsed raw configs in place, before they are
 * used. For devices, MOCK on either the type or the comlink is copied to the other, idle texts are
 * cut, and a missing identifier is generated. For endpoints, a missing host becomes localhost and
 * a missing port is chosen by the transport.
 */
package io.sydatra.payserver.server.service.setup.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.sydatra.payserver.bridge.model.server.DeviceComlink;
import io.sydatra.payserver.bridge.model.server.DeviceType;
import io.sydatra.payserver.bridge.netty.pipeline.Transport;

import java.util.Arrays;

import org.junit.Test;

/** Defaults fill config.yaml's gaps before the server starts its endpoints and devices. */
public class PayServerDefaultsProviderTest {

    /**
     * No identifier is set here, so any identifier seen later comes from the defaults.
     */
    private static RawDeviceConfig device(DeviceType type, DeviceComlink comlink, String... idleTexts) {
        RawDeviceConfig device = new RawDeviceConfig();
        device.setType(type);
        device.setComlink(comlink);
        device.setIdleText(Arrays.asList(idleTexts));
        return device;
    }

    @Test
    public void mockOnEitherSideMakesTheDeviceFullyMockAndIdleTextsAreCut() {
        // Five idle texts are given, and only the first four are expected to remain.
        RawDeviceConfig mockType = device(DeviceType.MOCK, DeviceComlink.USB, "1", "2", "3", "4", "5");
        RawDeviceConfig mockLink = device(DeviceType.VERIFONE, DeviceComlink.MOCK);
        // The return value is ignored because the defaults are written into the same objects.
        new PayServerDefaultsProvider().getDefaultsForDeviceConfigs(Arrays.asList(mockType, mockLink));

        assertEquals(DeviceComlink.MOCK, mockType.getComlink());
        assertEquals(DeviceType.MOCK, mockLink.getType());
        assertEquals(Arrays.asList("1", "2", "3", "4"), mockType.getIdleText());
        assertFalse(mockType.getIdentifier().isEmpty());
    }

    @Test
    public void endpointWithoutHostOrPortGetsLocalhostAndItsTransportsPort() {
        // Neither endpoint gets a host or port, so both come from the defaults.
        RawServerConfig tcp = new RawServerConfig();
        tcp.setTransport(Transport.FRAMED_TCP);
        RawServerConfig web = new RawServerConfig();
        web.setTransport(Transport.WEBSOCKET);
        new PayServerDefaultsProvider().getDefaultsForServerConfigs(Arrays.asList(tcp, web));

        assertEquals("localhost", tcp.getHost());
        // FRAMED_TCP defaults to port 8081 and WEBSOCKET to 8080.
        assertEquals(Integer.valueOf(8081), tcp.getPort());
        assertEquals(Integer.valueOf(8080), web.getPort());
    }
}
