/*
 * Requests a tip adjustment on an earlier transaction named by the referenced transaction
 * identifier. The constructor builds the query from a normalized locale and the JVM default time
 * zone, and converts the transaction parameters into the payload. As a result, execute only posts
 * that payload and expects a BackendTransactionInBodyServicesResponseDTO.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.AuthenticatedJsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTipAdjustTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;
import java.util.TimeZone;

public class TipAdjustRequest extends AuthenticatedJsonRequest {

    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getMapper());
    private BackendTipAdjustTransactionPayloadDTO payload;

    public TipAdjustRequest(DeviceInformation deviceInformation, EndpointProvider endpointProvider, Locale locale, ProviderMode providerMode, ProviderOptions providerOptions, TransactionParameters parameters, RequestCallback requestCallback) {
        super(deviceInformation, endpointProvider, requestCallback, providerMode, providerOptions);

        // The locale is first checked, with a fallback to its language, and then formatted for the
        // API. The resulting string fills both of the first two arguments of buildOptions below.
        String locInApiFormat = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale));
        // The default time zone ID, such as "Europe/Berlin", is read once here, so changing the
        // default later does not affect this request.
        String timeZoneInApiFormat = TimeZone.getDefault().getID();

        this.path = "transactions/" + parameters.getReferencedTransactionIdentifier() + "/" + "tipAdjust"

                + "?" + queryBuilder.buildOptions(locInApiFormat, locInApiFormat, timeZoneInApiFormat);

        // The payload is fixed at construction, so later changes to the parameters object are not
        // sent.
        payload = (new DTOConversionHelper()).createTipAdjustTransactionPayloadDTOFromTransactionParameters(parameters);
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionInBodyServicesResponseDTO.class);
    }
}
