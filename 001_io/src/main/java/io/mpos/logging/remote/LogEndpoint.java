/*
 * Base for WebSocket log endpoints. It picks a gateway URL from the provider mode, builds
 * authentication and device headers, and forwards connect, disconnect and send to the socket it
 * was given. Subclasses supply the path and may add headers.
 */
package io.mpos.logging.remote;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class LogEndpoint {

    private String gatewayUrl;
    private String authToken;
    private ProviderMode providerMode;
    private final DeviceInformation deviceInformation;
    private WebSocketConnection socket;

    public LogEndpoint(final DeviceInformation deviceInformation, final ProviderMode providerMode, final String authToken, final WebSocketConnection socket) {
        this.deviceInformation = deviceInformation;
        this.providerMode = providerMode;
        this.authToken = authToken;

        // Each TEST/LIVE pair shares one gateway and JUNGLE has its own. Any other mode falls to
        // default and leaves gatewayUrl null.
        switch (providerMode) {
            case TEST:
            case TEST_FIXED:
                this.gatewayUrl = "wss://logginggateway.test.acmepay.example/";
                break;
            case LIVE:
            case LIVE_FIXED:
                this.gatewayUrl = "wss://logginggateway.api.acmepay.example/";
                break;
            case JUNGLE:
                this.gatewayUrl = "wss://logginggateway.qa.acmepay.example/";
                break;
            default:
                break;
        }
        this.socket = socket;
    }

    public Map<String, String> headers() {
        final Map<String, String> headers = new HashMap<>();
        // User-Agent combines the SDK version, device identifier, provider mode, operating system
        // and device version.
        headers.put("User-Agent", "acmepay.mpos.android/" + deviceInformation.getSdkInformation().getVersion() + " (client: " + deviceInformation.getDeviceIdentifier() + ", mode: " + providerMode + ", os: " + deviceInformation.getOperatingSystem().toString() + ", version: " + deviceInformation.getVersion() + ")");
        headers.put("X-Device-Id", deviceInformation.getDeviceIdentifier());
        headers.put("Authorization", "Bearer " + authToken);
        return headers;
    }

    /**
     * The base returns null; subclasses return the path that follows the API version segment.
     */
    public String endpointPath() {
        return null;
    }

    public final void connect() {
        // The slash check always appends one to "v1". With TransactionLogEndpoint the URL becomes
        // the gateway plus "v1/log".
        String apiVersion = "v1";
        if (!apiVersion.endsWith("/")) {
            apiVersion += "/";
        }
        this.socket.connect(gatewayUrl + apiVersion + endpointPath(), headers());
    }

    public final void disconnect() {
        this.socket.close();
    }

    public final void send(final String message) {
        this.socket.send(message);
    }
}
