/*
 * Builds and sends a refund request for an earlier transaction. The constructor derives the
 * request path from the referenced transaction's identifier plus the receipt query options, and it
 * collects the optional body fields into a map. performRequest then posts that map and expects a
 * BackendTransactionInBodyServicesResponseDTO. The refund identifier passed in is kept only so
 * that it can be returned as the request identifier.
 */
package io.mpos.backend.transaction;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.provider.backend.options.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RefundTransactionRequest extends BaseTransactionRequest {

    private ReceiptOptionsBuilder receiptOptions;

    private Map<String, String> bodyParameters = new HashMap<>();

    private String refundIdentifier;

    public RefundTransactionRequest(DeviceInformation deviceInformation,
                                    ProviderUrls urls,
                                    Locale locale,
                                    ProviderMode providerMode,
                                    ProviderOptions providerOptions,
                                    String refundIdentifier,
                                    TransactionParameters parameters,
                                    ResponseCallback callback) {
        super(deviceInformation, urls, callback, providerMode, providerOptions);

        this.refundIdentifier = refundIdentifier;

        receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());

        // The referenced transaction's identifier becomes a path segment, and the receipt options
        // follow the '?', so both merchant and customer receipt fields are requested for the given
        // locale.
        path = "transactions/" + parameters.getReferencedTransactionIdentifier() + "/refunds?" + receiptOptions.buildOptions(locale);

        // Amount and currency are sent as a pair: if either one is null, neither key goes into the
        // body. toPlainString keeps the amount out of exponent notation, so a BigDecimal of 1E+1
        // is sent as "10".
        if (parameters.getAmount() != null && parameters.getCurrency() != null) {
            bodyParameters.put("amount", parameters.getAmount().toPlainString());
            bodyParameters.put("currency", new CurrencyWrapper(parameters.getCurrency()).getIsoCode());
        }
        // Each optional field is added only when it is set, so parameters with none of them set
        // post a body map with no entries.
        if (parameters.getCustomIdentifier() != null) {
            bodyParameters.put("customIdentifier", parameters.getCustomIdentifier());
        }
        if (parameters.getSubject() != null) {
            bodyParameters.put("subject", parameters.getSubject());
        }
    }

    @Override
    public void performRequest() {
        postJson(getUrl(), bodyParameters, BackendTransactionInBodyServicesResponseDTO.class);
    }

    @Override
    protected String getRequestIdentifier() {
        return refundIdentifier;
    }

}
