/*
 * Asks the backend to send a transaction's receipt to a recipient, with the receipt type, JVM time
 * zone and device region in the path and the recipient in the request body. The constructor builds
 * path and payload; execute sends them and expects a BackendDataStatusResponseDTO.
 */
package io.mpos.backend.queries;

import io.mpos.core.backend.http.requests.MerchantServiceRequest;
import io.mpos.core.backend.http.requests.RequestCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSendReceiptServicePayloadDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

public class SendReceiptRequest extends MerchantServiceRequest {

    String transactionIdentifier;
    String recipient;
    BackendSendReceiptServicePayloadDTO payload;


    public SendReceiptRequest(final DeviceInformation deviceInformation, ProviderMode providerMode, ProviderOptions providerOptions, String transactionIdentifier, String recipient , String type, final RequestCallback requestCallback) {
        super(deviceInformation, requestCallback, providerMode, providerOptions);
        String timezone = TimeZone.getDefault().getID();
        // Unlike ReceiptOptionsBuilder, the locale goes straight to getInApiFormat without the
        // fallback-to-language step.
        String region = LocalizationServer.getInApiFormat(deviceInformation.getLocale());
        // transactionIdentifier must be assigned before buildStatusPath runs, because that method
        // reads the field.
        this.transactionIdentifier = transactionIdentifier;
        this.recipient = recipient;
        path = buildStatusPath(type, timezone, region);
        payload = new BackendSendReceiptServicePayloadDTO(recipient);
    }

    @Override
    public void execute() {
        requestWithPayload(getUrl(), payload , BackendDataStatusResponseDTO.class);
    }

    /**
     * Only the time zone is URL-encoded; type and region are inserted as given. Example:
     * transaction t, type c and zone Europe/Berlin give
     * transactions/t/receipts/c?timezone=Europe%2FBerlin&region=... . If encoding throws, the path
     * is null.
     */
    private String buildStatusPath(String type,String timezone, String region){
        try {
            String enc = URLEncoder.encode(timezone, "UTF-8");
            return "transactions/" + transactionIdentifier + "/receipts/" + type + "?timezone=" + enc +"&region=" + region;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
