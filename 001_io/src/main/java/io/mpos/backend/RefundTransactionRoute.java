/*
 * Posts a refund against an earlier transaction, named by its referenced identifier in the path
 * along with receipt options for the locale. The body is a flat map of optional fields, and the
 * API version is whatever the caller passes in rather than a fixed value.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RefundTransactionRoute extends MerchantAuthRequest {

    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getObjectMapper());
    private Map<String, String> params = new HashMap<>();
    private String version;

    public RefundTransactionRoute(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, Locale locale, ProviderMode mode, ProviderOptions providerOptions, String version, TransactionParameters transactionParameters, ResponseCallback callback) {
        super(deviceInformation, providerEndpoints, callback, mode, providerOptions);

        this.version = version;

        this.path = "transactions/" + transactionParameters.getReferencedTransactionIdentifier() + "/refunds?" + queryBuilder.buildOptionsForLocale(locale);

        // Amount and currency are sent together or not at all; if either is null, neither key is
        // added.
        if (transactionParameters.getAmount() != null && transactionParameters.getCurrency() != null) {
            // toPlainString avoids exponent notation, so an amount held as 1E+2 is sent as "100".
            params.put("amount", transactionParameters.getAmount().toPlainString());
            params.put("currency", new CurrencyWrapper(transactionParameters.getCurrency()).getIsoCode());
        }
        // The custom identifier and subject are each added only when set, so an empty map is
        // posted when no optional field is given.
        if (transactionParameters.getCustomIdentifier() != null) {
            params.put("customIdentifier", transactionParameters.getCustomIdentifier());
        }
        if (transactionParameters.getSubject() != null) {
            params.put("subject", transactionParameters.getSubject());
        }
    }

    @Override
    public final void execute() {
        postJson(getRequestName(), params, BackendTransactionInBodyServicesResponseDTO.class);
    }


    @Override
    protected final String apiVersion() {
        return version;
    }
}
