/*
 * Base for gateway WebSocket endpoints. It picks a base address from the provider mode, composes
 * the full address and headers, and passes connect, close and send straight to the injected
 * WebSocketConnection. Subclasses shape the request by overriding getPath, getVersionSegment or
 * getHeaders, which connect reads every time it runs.
 */
package io.mpos.logging.socket;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class GatewayEndpoint {
    private final DeviceInformation deviceInformation;
    private ProviderMode providerMode;
    private String token;
    private String baseUrl;
    private WebSocketConnection socket;
    private String path;

    public GatewayEndpoint(DeviceInformation deviceInformation, ProviderMode providerMode, String accessToken, WebSocketConnection socket) {
        this.deviceInformation = deviceInformation;
        this.providerMode = providerMode;
        this.token = accessToken;
        // The two test modes share one base, the two live modes share another, and JUNGLE has its
        // own.
        switch (providerMode) {
            case TEST:
            case TEST_FIXED:
                baseUrl = "wss://logging-test.payments.example/";
                break;
            case LIVE:
            case LIVE_FIXED:
                baseUrl = "wss://logging-live.payments.example/";
                break;
            case JUNGLE:
                baseUrl = "wss://logging-qa.payments.example/";
                break;
        }
        this.socket = socket;
    }

    public void connect() {
        socket.connect(buildUrl(), getHeaders());
    }

    public void close() {
        socket.close();
    }

    public void send(String message) {
        socket.send(message);
    }

    /**
     * Joins base, version segment and path, adding a slash after the segment when it lacks one.
     * With the default segment and a path of log, v1 becomes v1/ and the result is the base
     * followed by v1/log, so the base itself must end with a slash.
     */
    public String buildUrl() {
        String versionSegment = getVersionSegment();
        if (!versionSegment.endsWith("/")) {
            versionSegment += "/";
        }

        return getBaseUrl() + versionSegment + getPath();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getPath() {
        return path;
    }

    public String getVersionSegment() {
        return "v1";
    }

    /**
     * A new map is built on each call, so a subclass can add entries to it; the token is sent as a
     * Bearer authorization.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", buildUserAgent());
        headers.put("X-Device-Id", deviceInformation.getDeviceIdentifier());
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /**
     * Gives the client name and SDK version, followed in parentheses by device id, provider mode,
     * operating system and device version.
     */
    protected String buildUserAgent() {
        StringBuilder userAgentBuilder = new StringBuilder();
        userAgentBuilder.append("examplepay.mpos.android").append("/");
        userAgentBuilder.append(deviceInformation.getSdkInformation().getVersion());
        userAgentBuilder.append(" (client: ").append(deviceInformation.getDeviceIdentifier());
        userAgentBuilder.append(", mode: ").append(providerMode);
        userAgentBuilder.append(", os: ").append(deviceInformation.getOperatingSystem().toString());
        userAgentBuilder.append(", version: ").append(deviceInformation.getVersion());
        userAgentBuilder.append(")");
        return userAgentBuilder.toString();
    }
}
