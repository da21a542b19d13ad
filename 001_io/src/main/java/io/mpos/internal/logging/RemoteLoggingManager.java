/*
 * Wires remote transaction logging together. The constructor builds a transaction log endpoint
 * over an OkHttp-backed WebSocket client, then a dispatcher bound to that endpoint, then a queued
 * logger bound to the dispatcher. register installs that logger in Log under a fixed key. The
 * callback given to the socket closes the loop: on open or failure it tells the dispatcher that
 * the handshake has ended, so the dispatcher starts taking messages.
 */
package io.mpos.internal.logging;

import com.squareup.okhttp.OkHttpClient;

import io.mpos.errors.MposError;
import io.mpos.logging.remote.TransactionLogEndpoint;
import io.mpos.logging.remote.WebSocketCallback;
import io.mpos.logging.remote.WebSocketClient;
import io.mpos.logging.remote.WebSocketConnection;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.helper.Log;

public final class RemoteLoggingManager {

    private QueuedRemoteLogger logger;
    private LogDispatcher dispatcher;

    /**
     * Connection events are logged locally, and open or failure lets the dispatcher start taking
     * messages; a failure does not stop or restart the dispatcher.
     */
    private WebSocketCallback listener = new WebSocketCallback() {
        @Override
        public final void onOpen() {
            Log.d("RemoteLoggingManager", "onOpen");
            dispatcher.handshakeEnded();
        }

        @Override
        public final void onClose() {
            Log.d("RemoteLoggingManager", "onClose");
        }

        @Override
        public final void onFailure(MposError ex) {
            Log.d("RemoteLoggingManager", "onFailure:" + ex.getInfo());
            dispatcher.handshakeEnded();
        }
    };

    public RemoteLoggingManager(final String authToken, final String transactionId, final DeviceInformation deviceInformation, final ProviderOptions providerOptions) {
        final TransactionLogEndpoint endpoint = new TransactionLogEndpoint(authToken, transactionId, deviceInformation, providerOptions, buildWebSocketConnection());
        this.dispatcher = new LogDispatcher(endpoint);
        this.logger = new QueuedRemoteLogger(dispatcher);
    }

    private WebSocketConnection buildWebSocketConnection() {
        final OkHttpClient httpClient = new OkHttpClient();
        // The listener field is initialized before the constructor body runs, so it is ready here.
        // Its callbacks read dispatcher, which is assigned only after this returns.
        return new WebSocketClient(httpClient, listener);
    }

    public final void register() {
        Log.addOrReplace("REMOTE_LOGGER", logger);
    }
}
