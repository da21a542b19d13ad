/*
 * Builds a capture request for an earlier transaction: the constructor fixes the request path and
 * the JSON body once, and execute() posts that body, expecting a
 * BackendTransactionInBodyServicesResponseDTO in reply. The path carries the referenced
 * transaction identifier taken from the parameters, plus a query string built from the resolved
 * locale and the device's default time zone. Both values are read when the request is constructed,
 * not when it is executed.
 */
package io.mpos.backend;

import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCaptureTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;
import java.util.TimeZone;

public final class CaptureTransactionRequest extends MerchantAuthRequest {

    /**
     * Created from the inherited object mapper and used only in the constructor, to form the query
     * part of the path.
     */
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getObjectMapper());
    private BackendCaptureTransactionPayloadDTO payload;

    public CaptureTransactionRequest(DeviceInformation deviceInformation,
                                     ProviderEndpoints endpoints,
                                     Locale locale,
                                     ProviderMode mode,
                                     ProviderOptions options,
                                     TransactionParameters parameters,
                                     ResponseCallback callback) {
        super(deviceInformation, endpoints, callback, mode, options);
        // The locale is normalized before use, and the same API-format string is then passed as
        // both of the first two arguments to buildOptions.
        locale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
        String localeString = LocalizationServer.getInApiFormat(locale);
        // The device's default zone ID, e.g. Europe/Berlin, is sent as is, so the same capture
        // sent from devices with different settings carries different zones.
        String timeZoneString = TimeZone.getDefault().getID();
        // With a referenced identifier of abc, the path starts with transactions/abc/capture? and
        // is followed by the built options.
        this.path = "transactions/" + parameters.getReferencedTransactionIdentifier() + "/capture?" + queryBuilder.buildOptions(localeString, localeString, timeZoneString);
        // The payload is converted once, here, so later changes to the parameters do not reach the
        // request that is posted.
        this.payload = new DTOConversionHelper().createCaptureTransactionPayloadDTOFromTransactionParameters(parameters);
    }

    @Override
    public final void execute() {
        postJson(getRequestName(), payload, BackendTransactionInBodyServicesResponseDTO.class);
    }
}
