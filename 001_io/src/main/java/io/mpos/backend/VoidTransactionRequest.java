/*
 * Voids a transaction through its session identifier with a JSON POST to that session's void path.
 * Unlike the merchant-authenticated requests, it extends the plain JSON request base and takes no
 * provider options. The path also requests merchant and customer receipts for the given locale,
 * and the constructor takes the payload and the transaction identifier from the transaction.
 */
package io.mpos.backend;

import io.mpos.backend.request.JsonRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;

import java.util.Locale;

/**
 * Voids a {@link Transaction} by using the transaction session identifier.
 */
public final class VoidTransactionRequest extends JsonRequest {

    /**
     * Initialized before the constructor body runs, which needs it to build the path.
     */
    private ReceiptOptionsBuilder optionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());

    private BackendVoidFinalizeTransactionPayloadDTO payload;

    public VoidTransactionRequest(final DeviceInformation deviceInformation, final ProviderEndpoints endpoints, final Locale locale,
                                  final ProviderMode providerMode, final ResponseCallback responseCallback,
                                  final Transaction transaction) {
        super(deviceInformation, endpoints, responseCallback, providerMode);
        this.path = "transactionSessions/" + transaction.getSessionIdentifier() + "/void?" + optionsBuilder.buildOptionsForLocale(locale);
        this.payload = new DTOConversionHelper().createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, true);
        // Stores the transaction identifier on the inherited field, separate from the session
        // identifier used in the path.
        this.transactionId = transaction.getIdentifier();
    }

    @Override
    public final void execute() {
        postJson(getRequestName(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
