/*
 * Checks that LogDispatcher does not lose a message queued before the remote log socket finishes
 * its handshake. The fake WebSocketConnection returns from connect at once and drops anything sent
 * while closed. It opens 200 ms later on its own thread, then calls handshakeEnded. A dispatcher
 * that sent before the handshake ended would therefore record nothing.
 */
package io.mpos.internal.logging;

import static org.junit.Assert.assertEquals;

import io.mpos.logging.remote.TransactionLogEndpoint;
import io.mpos.logging.remote.WebSocketConnection;
import io.mpos.platform.android.DeviceInformationImpl;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.sydatra.services.response.dto.LogMessageDTO;
import io.mpos.shared.provider.DefaultProviderOptionsFactory;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LogDispatcherTest {

    /** A message queued at open is sent once the asynchronous handshake has opened the socket. */
    @Test
    public void messageQueuedBeforeHandshakeEndsIsSent() throws Exception {
        final List<String> sent = new CopyOnWriteArrayList<>();
        // The array lets the fake socket reach the dispatcher, which can only be built once the
        // socket exists.
        final LogDispatcher[] dispatcher = new LogDispatcher[1];
        // Like the WebSocket client: connect returns at once, the socket opens later on another
        // thread, and send drops what comes before.
        WebSocketConnection socket = new WebSocketConnection() {
            volatile boolean open;

            @Override
            public void connect(String endpoint, Map<String, String> headers) {
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // open is set before handshakeEnded, so a send triggered by the handshake is
                    // recorded rather than dropped.
                    open = true;
                    dispatcher[0].handshakeEnded();
                }).start();
            }

            @Override
            public void close() {
            }

            @Override
            public <T> void send(T message) {
                if (open) {
                    sent.add(message.toString());
                }
            }
        };
        dispatcher[0] = new LogDispatcher(new TransactionLogEndpoint("token", "tx", new DeviceInformationImpl(), new DefaultProviderOptionsFactory()
                .createProviderOptions(ProviderMode.TEST, "merchant", "secret", EnumSet.noneOf(TransactionAction.class)), socket));
        dispatcher[0].enqueue(new LogMessageDTO(3, "tag", "opened"));
        // Stop is requested before the run begins; the assertion still expects the queued message
        // to go out.
        dispatcher[0].stop();

        Thread run = new Thread(dispatcher[0]);
        run.start();
        run.join(5000);

        // Exactly one: the message must be sent once, neither dropped while the socket was closed
        // nor repeated.
        assertEquals(1, sent.size());
    }
}
