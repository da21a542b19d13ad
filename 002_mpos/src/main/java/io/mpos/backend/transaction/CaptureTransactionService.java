/*
 * Sends a capture for an earlier transaction as a JSON POST. The transaction parameters are
 * converted into a payload DTO, and the target path holds the referenced transaction identifier
 * plus receipt-option query parameters. The constructor fixes both the path and the payload. So
 * locale and time zone are taken at construction time, not when execute runs, and the response is
 * mapped to BackendTransactionInBodyServicesResponseDTO.
 */
package io.mpos.backend.transaction;

import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.backend.options.ReceiptOptionsBuilder;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCaptureTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;
import java.util.TimeZone;

public class CaptureTransactionService extends BaseTransactionRequest {

    private ReceiptOptionsBuilder urlBuilder;
    private BackendCaptureTransactionPayloadDTO payload;

    public CaptureTransactionService(DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode mode, ProviderOptions options, TransactionParameters parameters, ResponseCallback callback) {
        super(deviceInformation, providerUrls, callback, mode, options);
        urlBuilder = new ReceiptOptionsBuilder(this.getObjectMapper());
        
        // The locale is first checked and may fall back to its language alone, then formatted for
        // the API. The same string is passed as both of the first two receipt-option arguments.
        String localeString = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale));
        // Uses the JVM default time zone ID, for example "Europe/Berlin", read once when the
        // request is constructed.
        String timezone = TimeZone.getDefault().getID();
        
        // The referenced transaction identifier is inserted unencoded, so for "abc" the path
        // starts "transactions/abc/capture?" followed by the built options.
        path = "transactions/" + parameters.getReferencedTransactionIdentifier() + "/capture?" + urlBuilder.buildOptions(localeString, localeString, timezone);
        DTOConversionHelper helper = new DTOConversionHelper();
        payload = helper.createCaptureTransactionPayloadDTOFromTransactionParameters(parameters);
    }

    @Override
    public void execute() {
        postJson(getUrl(), payload, BackendTransactionInBodyServicesResponseDTO.class);
    }
}
