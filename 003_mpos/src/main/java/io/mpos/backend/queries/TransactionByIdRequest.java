/*
 * Fetches one transaction by identifier, asking the backend to embed merchant and customer receipt
 * data through the ReceiptOptionsBuilder query fragment, and parses the reply as
 * BackendTransactionInBodyServicesResponseDTO.
 */
package io.mpos.backend.queries;

import io.mpos.core.backend.http.requests.MerchantServiceRequest;
import io.mpos.core.backend.http.requests.RequestCallback;
import io.mpos.backend.options.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;

public final class TransactionByIdRequest extends MerchantServiceRequest {

    /**
     * Field initializers run after super() returns and before the constructor body, so the builder
     * exists when the constructor calls buildOptions.
     */
    private ReceiptOptionsBuilder optionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());

    public TransactionByIdRequest(DeviceInformation deviceInformation, ProviderMode providerMode, ProviderOptions providerOptions, String transactionIdentifier, RequestCallback requestCallback) {
        super(deviceInformation, requestCallback, providerMode, providerOptions);
        // Example: transaction t gives
        // transactions/t?fields[]=merchantReceipt...&fields[]=customerReceipt... .
        this.setPath("transactions/" + transactionIdentifier + "?" + this.optionsBuilder.buildOptions(deviceInformation));
    }

    @Override
    public void execute() {
        this.request(this.getUrl(), BackendTransactionInBodyServicesResponseDTO.class);
    }

}
