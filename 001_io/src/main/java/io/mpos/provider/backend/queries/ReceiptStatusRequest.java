/*
 * Asks the backend to send a transaction's receipt to a recipient by POSTing a payload holding the
 * recipient to a language-specific receipts path. The constructor builds the path from the
 * transaction identifier, the locale's API language and the default time zone, then wraps the
 * recipient in the payload. Execute posts it and expects a data status response.
 */
package io.mpos.provider.backend.queries;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSendReceiptServicePayloadDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asks the backend to send the receipt of a transaction to a recipient.
 */
public final class ReceiptStatusRequest extends MerchantAuthRequest {

    private BackendSendReceiptServicePayloadDTO payload;

    /**
     * Must be assigned before buildReceiptPath runs, because the path reads this field.
     */
    private String transactionIdentifier;

    public ReceiptStatusRequest(final DeviceInformation deviceInformation, final ProviderEndpoints endpoints, final ProviderMode providerMode,
                                final ProviderOptions providerOptions, final String transactionIdentifier, final String recipient,
                                final Locale locale, final ResponseCallback responseCallback) {
        super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

        final String timeZoneId = TimeZone.getDefault().getID();
        this.transactionIdentifier = transactionIdentifier;
        path = buildReceiptPath(locale, timeZoneId);
        payload = new BackendSendReceiptServicePayloadDTO(recipient);
    }

    @Override
    public final void execute() {
        postJson(getRequestName(), payload, BackendDataStatusResponseDTO.class);
    }

    private String buildReceiptPath(final Locale locale, final String timeZoneId) {
        try {
            // The locale goes straight to the API format, without the fallback check that
            // ReceiptOptionsBuilder applies. The result is used both as the path segment and as
            // the region.
            final String language = LocalizationServer.getInApiFormat(locale);
            // The zone identifier is URL-encoded because it can contain characters such as the
            // slash in Europe/Berlin.
            final String encodedTimeZoneId = URLEncoder.encode(timeZoneId, "UTF-8");
            return "transactions/" + transactionIdentifier + "/receipts/" + language + "?timezone=" + encodedTimeZoneId + "&region=" + language;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
