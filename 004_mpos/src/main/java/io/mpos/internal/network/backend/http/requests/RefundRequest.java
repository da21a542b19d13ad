/*
 * Requests a refund of an earlier transaction, identified by the referenced transaction identifier
 * in the path, with locale-based receipt options in the query. The constructor gathers the
 * optional fields into a string map, and execute posts that map as the body, expecting a
 * BackendTransactionInBodyServicesResponseDTO. The API version is whatever string the caller
 * passed in.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.AuthenticatedJsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RefundRequest extends AuthenticatedJsonRequest {

    /**
     * Holds only the keys whose source values are non-null, so with no optional parameters the
     * body is an empty map.
     */
    private Map<String, String> params;
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getMapper());
    private String apiVersion;

    public RefundRequest(final DeviceInformation deviceInformation,
                         final EndpointProvider endpointProvider,
                         final Locale locale,
                         final ProviderMode providerMode,
                         final ProviderOptions providerOptions,
                         String apiVersion,
                         final TransactionParameters parameters,
                         final RequestCallback requestCallback) {
        super(deviceInformation, endpointProvider, requestCallback, providerMode, providerOptions);

        params = new HashMap<>();
        this.apiVersion = apiVersion;

        this.path = "transactions/" + parameters.getReferencedTransactionIdentifier() + "/refunds"

                + "?" + queryBuilder.buildOptionsForLocale(locale);

        // prepare only if instructed
        if (parameters.getAmount() != null && parameters.getCurrency() != null) {
            params.put("amount", parameters.getAmount().toPlainString());
            // The currency goes out as the ISO code string that CurrencyWrapper derives from it.
            params.put("currency", new CurrencyWrapper(parameters.getCurrency()).getIsoCode());
        }

        if (parameters.getCustomIdentifier() != null) {
            params.put("customIdentifier", parameters.getCustomIdentifier());
        }

        if (parameters.getSubject() != null){
            params.put("subject", parameters.getSubject());
        }
    }

    @Override
    public void execute() {
        post(getUrl(), params, BackendTransactionInBodyServicesResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        // Returns the constructor argument unchanged, including null if that was passed.
        return apiVersion;
    }
}
