/*
 * Runs the TCP module against a local ServerSocket that stands in for the reader, and sends three
 * bytes from inside the connect success callback. The test passes only if those exact bytes reach
 * the server. The 20 s test timeout and the 10 s read timeout keep a hang from blocking the suite.
 */
package io.mpos.comlinks.tcp;

import static org.junit.Assert.assertArrayEquals;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TcpCommunicationModuleTest {

    /** A caller may send from its connect success callback, as the module is CONNECTED by then. */
    @Test(timeout = 20000)
    public void connectSuccessCallbackCanSend() throws Exception {
        // Port 0 lets the OS pick a free port; the test reads that port back to build the module's
        // parameters.
        try (ServerSocket reader = new ServerSocket(0)) {
            final TcpCommunicationModule module = new TcpCommunicationModule(
                    new AccessoryParameters.Builder(AccessoryFamily.VERIFONE_VIPA).tcp("localhost", reader.getLocalPort()).build());
            module.connect(new CommunicationDelegate() {
                @Override
                public void onIncomingData(byte[] incomingData) {
                }

                @Override
                public void connectionStateChanged(AccessoryConnectionState connectionState) {
                }
            }, new SuccessFailureListener() {
                @Override
                public void onSuccess(Object extraInfo) {
                    module.sendData(new byte[]{1, 2, 3});
                }

                @Override
                public void onFailure(MposError error) {
                }
            });
            // accept returns once the module has connected, and the read then waits for the bytes
            // sent from the success callback.
            try (Socket device = reader.accept()) {
                device.setSoTimeout(10000);
                byte[] sent = new byte[3];
                new DataInputStream(device.getInputStream()).readFully(sent);
                assertArrayEquals(new byte[]{1, 2, 3}, sent);
            } finally {
                // Disconnects in finally, so the connection is closed even when the read or the
                // assertion fails.
                module.disconnect(null);
            }
        }
    }
}
