/*
 * Wires up remote logging: an OkHttp-backed WebSocketClient reports to the listener below, a
 * LogEndpoint addresses it, a QueuedLogWriter drains messages into the endpoint, and a
 * QueuedMposLogger feeds that writer. start and stop register and unregister the logger under a
 * single key in the shared Log registry.
 */
package io.mpos.logging;

import com.squareup.okhttp.OkHttpClient;

import io.mpos.errors.MposError;
import io.mpos.logging.socket.LogEndpoint;
import io.mpos.logging.socket.WebSocketClient;
import io.mpos.logging.socket.WebSocketConnection;
import io.mpos.logging.socket.WebSocketEventHandler;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.helper.Log;

public class RemoteLoggingManager {
    private QueuedMposLogger logger;
    private QueuedLogWriter writer;
    /**
     * Logs connection events and tells the writer when the handshake ends; incoming messages and
     * pongs are ignored.
     */
    private WebSocketEventHandler listener = new WebSocketEventHandler() {
        @Override
        public void onOpen() {
            Log.d("RemoteLoggingManager", "onOpen");
            // After connecting, the writer's run blocks until this or onFailure releases it.
            // writer is already set by then, because callbacks only follow the connect made from
            // the writer's own thread.
            writer.handshakeEnded();
        }

        @Override
        public void onClose() {
            Log.d("RemoteLoggingManager", "onClose");
        }

        @Override
        public <T> void onMessage(T message) {
            return;
        }

        @Override
        public void onFailure(MposError error) {
            Log.d("RemoteLoggingManager", "onFailure:" + error.getInfo());
            writer.handshakeEnded();
        }

        @Override
        public void onPong() {
            return;
        }
    };

    public RemoteLoggingManager(String accessToken, String transactionId, DeviceInformation device, ProviderOptions providerOptions) {
        OkHttpClient client = new OkHttpClient();
        WebSocketConnection conn = new WebSocketClient(client, listener);
        LogEndpoint endpoint = new LogEndpoint(accessToken, transactionId, device, providerOptions, conn);
        writer = new QueuedLogWriter(endpoint);

        logger = new QueuedMposLogger(writer);
    }

    public void start() {
        // Uses addOrReplace under a fixed key, so repeated starts keep a single entry.
        Log.addOrReplace("REMOTE_LOGGER", logger);
    }

    public void stop() {
        Log.remove("REMOTE_LOGGER");
    }
}
