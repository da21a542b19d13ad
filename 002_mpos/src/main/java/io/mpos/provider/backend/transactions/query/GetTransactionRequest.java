/*
 * Fetches a single transaction by identifier. The constructor sets the path to
 * transactions/<identifier> followed by the receipt options for the given locale. performRequest
 * issues a GET and expects a BackendTransactionInBodyServicesResponseDTO.
 */
package io.mpos.provider.backend.transactions.query;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.provider.backend.options.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;

import java.util.Locale;

public final class GetTransactionRequest extends BaseTransactionRequest {

    private ReceiptOptionsBuilder receiptOptions;

    public GetTransactionRequest(DeviceInformation deviceInformation,
                                 ProviderUrls urls,
                                 Locale locale,
                                 ProviderMode providerMode,
                                 ProviderOptions providerOptions,
                                 String identifier,
                                 ResponseCallback callback) {
        super(deviceInformation, urls, callback, providerMode, providerOptions);

        receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());

        // The identifier is concatenated without URL-encoding, so it is used as a path segment
        // exactly as passed in.
        setPath("transactions/" + identifier + "?" + receiptOptions.buildOptions(locale));
    }

    @Override
    public void performRequest() {
        get(getUrl(), BackendTransactionInBodyServicesResponseDTO.class);
    }

}
