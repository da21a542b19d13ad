package io.sydatra.payserver.server;

import static org.junit.Assert.assertArrayEquals;

import io.mpos.transactions.TransactionMode;
import io.sydatra.payserver.bridge.model.message.builder.request.DeviceRequestBuilder;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * A VERIFONE device on WIFI pointed at a local port: a charge creates the VIPA accessory, its TCP
 * comlink connects, and the SDK's first command arrives (the reader's part is not played here).
 * Once the socket closes, the comlink retries the closed port every 15 s, as it does for a reader.
 */
public class VipaDeviceTest {

    @Test(timeout = 30000)
    public void aChargeConnectsToTheVipaDevice() throws Exception {
        try (ServerSocket reader = new ServerSocket(0)) {
            reader.setSoTimeout(20000);
            try (P3TestServer server = new P3TestServer("  - identifier: vipa\n    name: VIPA device\n    type: VERIFONE\n"
                    + "    comlink: WIFI\n    remote: localhost\n    port: " + reader.getLocalPort() + "\n");
                 P3TestServer.Client client = server.loggedIn(false)) {
                client.send(new DeviceRequestBuilder("vipa").tag("vipa")
                        .executeTransaction(PayServerTest.charge("10.00"), TransactionMode.ONLINE).build());
                try (Socket device = reader.accept()) {
                    device.setSoTimeout(10000);
                    byte[] first = new byte[8];
                    new DataInputStream(device.getInputStream()).readFully(first);
                    // NAD 01, PCB 00, LEN 04, the APDU D0 00 00 01 (getInformation's mode command), LRC
                    assertArrayEquals(new byte[]{0x01, 0x00, 0x04, (byte) 0xD0, 0x00, 0x00, 0x01, (byte) 0xD4}, first);
                }
            }
        }
    }
}
