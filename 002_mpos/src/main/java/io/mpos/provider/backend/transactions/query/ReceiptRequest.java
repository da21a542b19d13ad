/*
 * Asks the backend to send a transaction's receipt to a recipient. The constructor builds a
 * receipts path that carries the language, time zone and region, and wraps the recipient in a
 * BackendSendReceiptServicePayloadDTO. performRequest posts that payload and expects a
 * BackendDataStatusResponseDTO.
 */
package io.mpos.provider.backend.transactions.query;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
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

public class ReceiptRequest extends BaseTransactionRequest {

    BackendSendReceiptServicePayloadDTO payload;
    String transactionIdentifier;
    String receiptRecipient;

    public ReceiptRequest(DeviceInformation deviceInformation,
                          ProviderUrls urls,
                          ProviderMode providerMode,
                          ProviderOptions providerOptions,
                          String transactionIdentifier,
                          String recipient,
                          Locale locale,
                          ResponseCallback callback) {
        super(deviceInformation, urls, callback, providerMode, providerOptions);

        String timeZone = TimeZone.getDefault().getID();

        // buildUrl reads transactionIdentifier from this field, so the field has to be assigned
        // before the path is built below.
        this.transactionIdentifier = transactionIdentifier;
        this.receiptRecipient = recipient;

        path = buildUrl(locale,
                timeZone);

        payload = new BackendSendReceiptServicePayloadDTO(recipient);
    }

    @Override
    public void performRequest() {
        postJson(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }

    private String buildUrl(Locale locale,
                            String timeZone) {

        try {
            // The locale goes straight to getInApiFormat, without the fallback normalization that
            // ReceiptOptionsBuilder applies. The same key then serves as both the language path
            // segment and the region value.
            String languageKey = LocalizationServer.getInApiFormat(locale);
            String localeKey = languageKey;
            String result = "transactions/" + transactionIdentifier + "/receipts/" + languageKey + "?";
            // Only the time zone is URL-encoded; for example, the zone ID America/New_York becomes
            // America%2FNew_York. The language key and the transaction identifier are inserted
            // unchanged.
            result += "timezone=" + URLEncoder.encode(timeZone, "UTF-8") + "&";
            result += "region=" + localeKey;

            return result;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

}
