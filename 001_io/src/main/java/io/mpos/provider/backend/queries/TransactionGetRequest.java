/*
 * Fetches one transaction by identifier with a JSON GET. The same query asks for merchant and
 * customer receipts rendered for the given locale and the default time zone. The path is fixed in
 * the constructor, and execute only issues the GET.
 */
package io.mpos.provider.backend.queries;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;

import java.util.Locale;

public final class TransactionGetRequest extends MerchantAuthRequest  {

    /**
     * Initialized before the constructor body, which uses it to build the query string.
     */
    private ReceiptOptionsBuilder optionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());

    public TransactionGetRequest(final DeviceInformation deviceInformation, final ProviderEndpoints endpoints, final Locale locale, final ProviderMode providerMode, final ProviderOptions options, final String transactionIdentifier, final ResponseCallback callback) {
        super(deviceInformation, endpoints, callback, providerMode, options);
        setPath("transactions/" + transactionIdentifier + "?" + optionsBuilder.buildOptionsForLocale(locale));
    }

    @Override
    public final void execute() {
        getJson(getRequestName(), BackendTransactionInBodyServicesResponseDTO.class);
    }
}
