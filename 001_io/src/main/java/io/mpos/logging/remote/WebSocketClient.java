/*
 * Wraps an OkHttp WebSocket as a WebSocketConnection and relays its events to a WebSocketCallback.
 * connect enqueues an asynchronous handshake and keeps it in pendingCall. onOpen stores the socket
 * and sets open, onFailure clears the call and reports the failure, and onClose resets state.
 * close either cancels a pending handshake or closes an open socket. send drops messages unless
 * the socket is open. open, webSocket and pendingCall are volatile because OkHttp delivers
 * callbacks on its own threads, while connect, send and close run on the caller's thread.
 */
package io.mpos.logging.remote;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import io.mpos.errors.ErrorType;
import io.mpos.internal.callback.SslSocketFactoryProvider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

public final class WebSocketClient implements WebSocketListener, WebSocketConnection  {

    private volatile WebSocket webSocket;
    private OkHttpClient client;
    private WebSocketCallback callback;
    private volatile boolean open;
    /**
     * Set when the socket factory from SslSocketFactoryProvider cannot be built. connect then
     * reports failure instead of connecting.
     */
    private boolean sslFailed;
    private volatile WebSocketCall pendingCall;

    public WebSocketClient(final OkHttpClient client, final WebSocketCallback listener) {
        this.callback = listener;
        this.client = client;

        // Connects and writes time out after 4 seconds. A read timeout of 0 means no limit, so a
        // long-idle log socket is not timed out by the client.
        this.client.setConnectTimeout(4000, TimeUnit.MILLISECONDS);
        this.client.setWriteTimeout(4000, TimeUnit.MILLISECONDS);
        this.client.setReadTimeout(0, TimeUnit.MILLISECONDS);

        try {
            new SslSocketFactoryProvider();
            this.client.setSslSocketFactory(SslSocketFactoryProvider.createSocketFactory());
        } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
            Log.w("WebSocketOkHttpWrapper", "SSL pinning failed: " + e.getMessage());
            this.sslFailed = true;
        }
    }

    @Override
    public void connect(final String endpoint, final Map<String, String> headers) {
        // The failure is reported synchronously, so a dispatcher waiting on the handshake is still
        // released.
        if (sslFailed) {
            callback.onFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "It fuckin failed Robin! We're doomed I tell you!"));
            return;
        }

        if (open) {
            return;
        }

        final Request request = new Request.Builder()
                .url(endpoint)
                .headers(Headers.of(headers)).build();

        final WebSocketCall call = WebSocketCall.create(this.client, request);
        // pendingCall is set before enqueue so onOpen can tell a live handshake from one that
        // close has cancelled.
        pendingCall = call;
        call.enqueue(this);
    }

    @Override
    public void close() {
        if (!open) {
            // A handshake still in progress is cancelled; onOpen closes a socket that opens anyway.
            final WebSocketCall call = pendingCall;
            if (call != null) {
                pendingCall = null;
                call.cancel();
            }
            return;
        }

        try {
            // open is cleared before the close frame is written, so sends stop at once and stay
            // stopped even if writing the frame fails.
            open = false;
            webSocket.close(1001, "CLIENT_CLOSED");
        } catch (final IOException e) {
            Log.d("WebSocketOkHttpWrapper", "Unable to write the close message to the WebSocket.");
            reset();
        } catch (final IllegalStateException e) {
            Log.d("WebSocketOkHttpWrapper", "WebSocket already closed");
            reset();
        }
    }

    @Override
    public <T> void send(T message) {
        final WebSocket socket = this.webSocket;
        if (!open || socket == null) {
            return;
        }

        // The message is always sent as a text frame of its toString.
        final RequestBody body = RequestBody.create(WebSocket.TEXT, message.toString());

        try {
            socket.sendMessage(body);
        } catch (final IOException e) {
            Log.d("WebSocketOkHttpWrapper", "Unable to write message. Closing the WebSocket");
            // A write error closes the socket. An IllegalStateException is only logged, and the
            // socket is left as it is.
            this.close();
        } catch (final IllegalStateException e) {
            Log.d("WebSocketOkHttpWrapper", "Unable to write message. WebSocket was not connected/closed or another writer is active.");
        }
    }

    @Override
    public void onOpen(final WebSocket webSocket, final Response response) {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onOpen");
        // A null pendingCall means close ran during the handshake. The new socket is closed at
        // once, and the callback is never told that it opened.
        if (pendingCall == null) {
            try {
                webSocket.close(1001, "CLIENT_CLOSED");
            } catch (final IOException | IllegalStateException e) {
                Log.d("WebSocketOkHttpWrapper", "Unable to close the WebSocket opened after close.");
            }
            return;
        }
        pendingCall = null;
        this.webSocket = webSocket;
        this.open = true;
        this.callback.onOpen();
    }

    @Override
    public void onFailure(final IOException e, final Response response) {
        // pendingCall is cleared first. The callback then releases the dispatcher, and close,
        // seeing open false and no call, returns without doing anything.
        pendingCall = null;
        callback.onFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "Error during live logging: " + e));
        this.close();
        Log.d("WebSocketOkHttpWrapper", "WebSocket onFailure : " + e);
    }

    @Override
    public void onMessage(final ResponseBody message) throws IOException {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onMessage");
        message.string(); // consume the body before closing it
        message.close();
    }

    @Override
    public void onPong(final Buffer payload) {
        Log.d("WebSocketOkHttpWrapper", "onPong");
        payload.close();
    }

    @Override
    public void onClose(final int code, final String reason) {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onClose - Code: " + code + " Reason: " + reason);
        // Clearing the socket and open makes later sends no-ops, and onClose is passed on to the
        // owner.
        reset();
    }

    private void reset() {
        this.open = false;
        this.webSocket = null;
        callback.onClose();
    }
}
