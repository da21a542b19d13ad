/*
 * Fetches a transaction session with a GET to "transactionSessions/<path>" using API version v2.1.
 * The response is mapped to BackendTransactionServicesResponseDTO.
 */
package io.mpos.backend.transaction;

import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;

public final class TransactionSessionService extends BaseTransactionRequest {

    public TransactionSessionService(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderOptions options, String path, ResponseCallback callback) {
        // The provider mode is read from the options rather than passed separately.
        super(deviceInformation, providerUrls, callback, options.getProviderMode(), options);
        // The caller's path is appended as given, so it may carry a session identifier and any
        // further segments.
        setPath("transactionSessions/" + path);
    }

    @Override
    public void execute() {
        get(getUrl(), BackendTransactionServicesResponseDTO.class);
    }
    
    @Override
    protected String getApiVersion() {
    	return "v2.1";
    }
}
