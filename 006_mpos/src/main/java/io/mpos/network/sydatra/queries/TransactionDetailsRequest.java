/*
 * Fetches one transaction, with its receipts in the requested locale, through an authenticated
 * GET. Both public methods build the path "transactions/<id>?<receipt options>" and pass it to
 * setTransactionEndpoint, which stores the identifier, endpoint and listener before the request is
 * sent. The accessory variant also records the connected accessory serial and uses the normal
 * timeout. getTransaction uses the reduced timeout.
 */
package io.mpos.network.sydatra.queries;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.network.sydatra.support.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;

import java.util.Locale;

public final class TransactionDetailsRequest extends MerchantAuthService {

    /**
     * The first slot takes the transaction identifier and the second the receipt options query,
     * which is already URL-encoded.
     */
    private String pathTemplate = "transactions/%s?%s";

    public TransactionDetailsRequest(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls,
                                     ProviderOptions providerOptions) {
        super(deviceInformation, environmentUrls, providerOptions);
    }

    public void getTransactionForAccessory(String transactionIdentifier, String accessorySerialNumber, Locale locale,
                                           HttpServiceListener httpServiceListener) {
        ReceiptOptionsBuilder receiptOptionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());
        setTransactionEndpoint(transactionIdentifier, String.format(pathTemplate, transactionIdentifier, receiptOptionsBuilder.buildReceiptOptions(locale)),
                httpServiceListener);
        // Assigned before getJson, so the request sent below already sees the serial.
        connectedAccessorySerialNumber = accessorySerialNumber;

        getJson(createServiceUrl(), BackendTransactionInBodyServicesResponseDTO.class);
    }

    public void getTransaction(String transactionIdentifier, Locale locale,
                               HttpServiceListener httpServiceListener) {
        ReceiptOptionsBuilder receiptOptionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());
        setTransactionEndpoint(transactionIdentifier, String.format(pathTemplate, transactionIdentifier, receiptOptionsBuilder.buildReceiptOptions(locale)),
                httpServiceListener);

        getJsonWithReducedTimeout(createServiceUrl(), BackendTransactionInBodyServicesResponseDTO.class);
    }

    /**
     * Both callers run this before createServiceUrl, so the URL is built from the endpoint set
     * here and results reach this listener.
     */
    private void setTransactionEndpoint(String transactionIdentifier, String endpoint, HttpServiceListener httpServiceListener) {
        this.transactionIdentifier = transactionIdentifier;
        setEndPoint(endpoint);

        this.httpServiceListener = httpServiceListener;
    }
}
