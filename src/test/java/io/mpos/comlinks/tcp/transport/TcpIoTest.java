/*
 * Checks that TcpIo does not carry a lost connection over a disconnect. The next connect after
 * such a loss is treated as a fresh attempt and reports its error promptly.
 */
package io.mpos.comlinks.tcp.transport;

import static org.junit.Assert.assertTrue;

import io.mpos.comlinks.tcp.transport.state.ConnectionState;
import io.mpos.errors.MposError;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TcpIoTest {

    /** A connect after a loss and a disconnect makes one plain attempt, not 15 s reconnect waits. */
    @Test
    public void connectAfterLossAndDisconnectFailsAtOnce() throws Exception {
        int port;
        // Opens and closes a server socket to obtain a port that nothing listens on, so the
        // connect to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TcpIo io = new TcpIo("127.0.0.1", port);
        io.onConnectionLost();
        io.disconnect();
        final CountDownLatch failed = new CountDownLatch(1);
        io.setListener(new TcpIoListener() {
            @Override
            public void onStateChanged(ConnectionState state) {
            }

            @Override
            public void onIncomingData(byte[] bytes) {
            }

            @Override
            public void onError(MposError error) {
                failed.countDown();
            }
        });

        io.connect();

        try {
            // The 5 s limit is well below the reconnect wait, so a failure that only came after
            // that wait would fail the test.
            assertTrue(failed.await(5, TimeUnit.SECONDS));
        } finally {
            io.disconnect();
        }
    }
}
