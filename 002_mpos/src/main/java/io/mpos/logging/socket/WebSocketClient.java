/*
 * Wraps an OkHttp WebSocket behind WebSocketConnection and relays its callbacks to a
 * WebSocketEventHandler. connect only starts an asynchronous handshake, and OkHttp later calls
 * onOpen or onFailure on its own thread. Because of that, the pending call, socket and connected
 * flag are shared across threads. Messages are sent only while connected and are dropped
 * otherwise. Closing either cancels the handshake or sends a close frame, and state is cleared
 * once that close finishes or fails.
 */
package io.mpos.logging.socket;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import io.mpos.cache.SslSocketFactoryProvider;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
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

public class WebSocketClient implements WebSocketListener, WebSocketConnection {
    private OkHttpClient httpClient;
    private volatile WebSocket webSocket;
    private WebSocketEventHandler listener;
    /**
     * Set only in the constructor, when building the SSL socket factory throws; after that, every
     * connect just reports a failure.
     */
    private boolean pinningFailed;
    private volatile boolean connected;
    /**
     * Non-null from connect until the handshake ends or close cancels it; onOpen reads null as a
     * close that came during the handshake.
     */
    private volatile WebSocketCall pendingCall;

    public WebSocketClient(OkHttpClient httpClient, WebSocketEventHandler listener) {
        this.listener = listener;
        this.httpClient = httpClient;
        // Connect and write limits are four seconds each, and a read timeout of zero disables the
        // read limit, so a silent socket is not dropped.
        this.httpClient.setConnectTimeout(4000, TimeUnit.MILLISECONDS);
        this.httpClient.setWriteTimeout(4000, TimeUnit.MILLISECONDS);
        this.httpClient.setReadTimeout(0, TimeUnit.MILLISECONDS);
        try {
            SslSocketFactoryProvider sslSocketFactoryProvider = new SslSocketFactoryProvider();
            this.httpClient.setSslSocketFactory(sslSocketFactoryProvider.createSslSocketFactory());
        } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException exception) {
            Log.w("WebSocketOkHttpWrapper", "SSL pinning failed: " + exception.getMessage());
            pinningFailed = true;
        }
    }

    @Override
    public void connect(String url, Map<String, String> headers) {
        // Without a pinned SSL socket factory no connection is attempted
        if (pinningFailed) {
            // The failure is reported through the listener, so a caller waiting on the handshake,
            // such as the log writer, is released.
            reportFailure(listener);
            return;
        }

        // Calling connect while already open does nothing and raises no event.
        if (connected) {
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .build();

        WebSocketCall call = WebSocketCall.create(httpClient, request);
        // The call is recorded before it is enqueued, so an early onOpen already sees it and does
        // not take it for a close.
        pendingCall = call;
        call.enqueue(this);
    }

    @Override
    public void close() {
        if (!connected) {
            // A handshake still in progress is cancelled; onOpen closes a socket that opens anyway.
            WebSocketCall call = pendingCall;
            if (call != null) {
                pendingCall = null;
                call.cancel();
            }
            return;
        }

        try {
            // The flag is cleared before the close frame is written, so concurrent sends stop at
            // once. On success, the socket and listener are reset later by onClose; on an error
            // they are reset here.
            connected = false;
            webSocket.close(1001, "CLIENT_CLOSED");
        } catch (IOException exception) {
            Log.d("WebSocketOkHttpWrapper", "Unable to write the close message to the WebSocket.");
            resetState();
        } catch (IllegalStateException exception) {
            Log.d("WebSocketOkHttpWrapper", "WebSocket already closed");
            resetState();
        }
    }

    @Override
    public <T> void send(T message) {
        // Before the handshake or after close, the message is silently discarded; its toString
        // becomes the text frame.
        if (!connected) {
            return;
        }

        RequestBody entity = RequestBody.create(WebSocket.TEXT, message.toString());

        try {
            webSocket.sendMessage(entity);
        } catch (IOException exception) {
            Log.d("WebSocketOkHttpWrapper", "Unable to write message. Closing the WebSocket");
            close();
        } catch (IllegalStateException exception) {
            Log.d("WebSocketOkHttpWrapper", "Unable to write message. WebSocket was not connected/closed or another writer is active.");
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, final Response response) {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onOpen");
        // A null pending call means close ran before the handshake finished, so the new socket is
        // closed with status 1001 (going away) and the listener is never told it opened.
        if (pendingCall == null) {
            try {
                webSocket.close(1001, "CLIENT_CLOSED");
            } catch (IOException | IllegalStateException exception) {
                Log.d("WebSocketOkHttpWrapper", "Unable to close the WebSocket opened after close.");
            }
            return;
        }
        pendingCall = null;
        this.webSocket = webSocket;
        connected = true;
        listener.onOpen();
    }

    @Override
    public void onFailure(final IOException exception, final Response response) {
        // The listener hears of the failure first, which releases a waiting writer, and only then
        // does close clear whatever is left.
        pendingCall = null;
        MposError error = new DefaultMposError(ErrorType.SERVER_ERROR, "Error during live logging: " + exception);
        listener.onFailure(error);
        close();
        Log.d("WebSocketOkHttpWrapper", "WebSocket onFailure : " + exception);
    }

    @Override
    public void onMessage(ResponseBody message) throws IOException {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onMessage");
        // The body is read fully into a string and closed before the listener gets the text.
        String value = message.string();
        message.close();
        listener.onMessage(value);
    }

    @Override
    public void onPong(Buffer payload) {
        Log.d("WebSocketOkHttpWrapper", "onPong");
        payload.close();
        listener.onPong();
    }

    @Override
    public void onClose(int code, String reason) {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onClose - Code: " + code + " Reason: " + reason);

        resetState();
    }

    /**
     * Clears the socket and flag and tells the listener; it runs from the server's close or from a
     * local close that failed.
     */
    private void resetState() {
        connected = false;
        webSocket = null;
        listener.onClose();
    }

    private <T> void reportFailure(final WebSocketEventHandler listener) {
        listener.onFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "It fuckin failed Casey! We're doomed I tell you!"));
    }
}
