/*
 * Finalizes a transaction session with a JSON POST to "transactionSessions/<session>/finalize",
 * with receipt options from the locale as query parameters. The payload DTO is created once from
 * the transaction, with the helper's boolean argument set to false, and stored in a final field.
 * The response is mapped to BackendTransactionServicesResponseDTO.
 */
package io.mpos.backend.transaction;

import io.mpos.network.request.JsonApiRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.backend.options.ReceiptOptionsBuilder;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;

import java.util.Locale;

public final class VoidFinalizeTransactionService extends JsonApiRequest {
    
    private ReceiptOptionsBuilder urlBuilder;
    private final BackendVoidFinalizeTransactionPayloadDTO payload;

    public VoidFinalizeTransactionService(DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode mode, ResponseCallback callback, Transaction transaction) {
        super(deviceInformation, providerUrls, callback, mode);
        urlBuilder = new ReceiptOptionsBuilder(this.getObjectMapper());
        // The session identifier is inserted unencoded, followed by the locale-based options after
        // "?".
        path = "transactionSessions/" + transaction.getSessionIdentifier() + "/finalize?" + urlBuilder.buildOptions(locale);
        DTOConversionHelper helper = new DTOConversionHelper();
        payload = helper.createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, false); 
        // Records the transaction identifier in the inherited transactionId field, which the other
        // request classes here leave unset.
        this.transactionId = transaction.getIdentifier();
    }

    @Override
    public void execute() {
        // Posts the payload built at construction. Repeated calls send the identical body.
        postJson(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
