/*
 * Endpoint for one transaction's log stream. It fixes the path to "log" and adds the transaction
 * id as X-Transaction-Id on top of the base headers. The provider mode is read from the given
 * options.
 */
package io.mpos.logging.remote;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

public final class TransactionLogEndpoint extends LogEndpoint {

    private String transactionId;

    public TransactionLogEndpoint(final String authToken, final String transactionId, final DeviceInformation deviceInformation, final ProviderOptions providerOptions, final WebSocketConnection socket) {
        super(deviceInformation, providerOptions.getProviderMode(), authToken, socket);
        this.transactionId = transactionId;
    }

    @Override
    public final String endpointPath() {
        return "log";
    }

    @Override
    public final Map<String, String> headers() {
        // The base builds a new HashMap on each call, so adding to it here is local to this
        // request.
        final Map<String, String> headers = super.headers();
        headers.put("X-Transaction-Id", transactionId);
        return headers;
    }
}
