/*
 * Voids a transaction through its transaction session. The constructor addresses the session's
 * void endpoint with the receipt fields fragment appended, converts the transaction into a
 * void-finalize payload and records the transaction identifier; execute sends the payload and
 * parses a BackendTransactionServicesResponseDTO.
 */
package io.mpos.backend.voiding;

import io.mpos.core.backend.http.requests.RequestCallback;
import io.mpos.core.backend.http.requests.SessionServiceRequest;
import io.mpos.backend.options.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;

public final class VoidTransactionRequest extends SessionServiceRequest {

    /**
     * Field initializers run after super() and before the constructor body, so the builder is
     * ready when the path is built.
     */
    private ReceiptOptionsBuilder optionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());
    BackendVoidFinalizeTransactionPayloadDTO payload;

    public VoidTransactionRequest(DeviceInformation deviceInformation, ProviderMode providerMode, RequestCallback requestCallback, Transaction transactionToBeVoided) {
        super(deviceInformation, requestCallback, providerMode);
        // The path uses the session identifier, while identifier below holds the transaction
        // identifier.
        path = "transactionSessions/" + transactionToBeVoided.getSessionIdentifier() + "/void?"
                + this.optionsBuilder.buildOptions(deviceInformation);
        this.payload = new DTOConversionHelper().createVoidFinalizeTransactionPayloadDTOFromTransaction(transactionToBeVoided, true);
        this.identifier = transactionToBeVoided.getIdentifier();
    }

    @Override
    public void execute() {
        requestWithPayload(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }


}
