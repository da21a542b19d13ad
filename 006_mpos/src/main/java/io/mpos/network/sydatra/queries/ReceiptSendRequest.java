/*
 * Sends a receipt for one transaction to a recipient with an authenticated JSON POST. The
 * constructor fixes the endpoint path and the payload from the transaction id, recipient, locale
 * and the device's default time zone. sendReceipt then only stores the listener and posts, so
 * every call on one instance goes to the same endpoint with the same payload.
 */
package io.mpos.network.sydatra.queries;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSendReceiptServicePayloadDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class ReceiptSendRequest extends MerchantAuthService {

    BackendSendReceiptServicePayloadDTO payload;
    String transactionId;
    String recipient;

    public ReceiptSendRequest(DeviceInformation deviceInformation,
                              EnvironmentUrls environmentUrls,
                              ProviderOptions providerOptions,
                              String transactionId,
                              String recipient,
                              Locale locale) {
        super(deviceInformation, environmentUrls, providerOptions);

        String timeZone = TimeZone.getDefault().getID();
        this.transactionId = transactionId;
        this.recipient = recipient;

        // buildReceiptEndpoint reads the transactionId field, so the assignment above must come
        // first; otherwise the path would contain the text "null".
        this.endPoint = buildReceiptEndpoint(locale, timeZone);
        this.payload = new BackendSendReceiptServicePayloadDTO(recipient);
    }

    public void sendReceipt(HttpServiceListener httpServiceListener) {
        this.httpServiceListener = httpServiceListener;
        postJson(createServiceUrl(), payload, BackendDataStatusResponseDTO.class);
    }

    /**
     * The API form of the locale appears twice, as a path segment and as the region value. Only
     * the time zone is URL-encoded, so an ID such as America/New_York becomes America%2FNew_York.
     */
    private String buildReceiptEndpoint(Locale locale, String timezone) {
        try {
            String inApiFormat = LocalizationServer.getInApiFormat(locale);
            return "transactions/" + transactionId + "/receipts/" + inApiFormat + "?timezone=" + URLEncoder.encode(timezone, "UTF-8") + "&region=" + inApiFormat;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
