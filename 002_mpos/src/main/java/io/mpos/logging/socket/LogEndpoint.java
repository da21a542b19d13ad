/*
 * Log-stream endpoint: it takes the mode from the provider options, uses the path log under the
 * base and default version, and tags each connection with the transaction id.
 */
package io.mpos.logging.socket;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

public class LogEndpoint extends GatewayEndpoint {
    private String transactionId;

    public LogEndpoint(String accessToken, String transactionId, DeviceInformation deviceInformation, ProviderOptions providerOptions, WebSocketConnection client) {
        super(deviceInformation, providerOptions.getProviderMode(), accessToken, client);

        this.transactionId = transactionId;
    }

    @Override
    public String getPath() {
        return "log";
    }

    /**
     * The header goes into the fresh map built by the base class; a null transaction id is stored
     * as null.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        headers.put("X-Transaction-Id", transactionId);
        return headers;
    }

}
