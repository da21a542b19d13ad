/*
 * Finalizes a transaction session by posting a void-finalize payload as JSON and reading the reply
 * as BackendTransactionServicesResponseDTO. It extends JsonRequest rather than MerchantAuthRequest
 * and takes no provider options, and it records the transaction's identifier on the base request.
 */
package io.mpos.backend;

import io.mpos.backend.request.JsonRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;

import java.util.Locale;

public final class VoidFinalizeTransactionRoute extends JsonRequest  {

    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getObjectMapper());
    private final BackendVoidFinalizeTransactionPayloadDTO payload;

    public VoidFinalizeTransactionRoute(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, Locale locale, ProviderMode mode, ResponseCallback callback, Transaction transaction) {
        super(deviceInformation, providerEndpoints, callback, mode);
        // The path joins the session identifier with receipt options for the locale; the builder
        // is ready because field initializers run before this body.
        this.path = "transactionSessions/" + transaction.getSessionIdentifier() + "/finalize?" + queryBuilder.buildOptionsForLocale(locale);
        // The payload is converted once here with false as the second argument, and the final
        // field keeps execute() sending that same payload.
        payload = new DTOConversionHelper().createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, false);
        transactionId = transaction.getIdentifier();
    }

    @Override
    public final void execute() {
        postJson(getRequestName(), payload, BackendTransactionServicesResponseDTO.class);
    }


}
