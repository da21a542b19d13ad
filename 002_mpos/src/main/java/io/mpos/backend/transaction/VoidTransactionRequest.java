/*
 * Voids an existing transaction through its session. The constructor builds a path from the
 * transaction's session identifier plus the receipt query options, converts the transaction into a
 * void/finalize payload, and records the transaction's identifier. performRequest then posts the
 * payload and expects a BackendTransactionServicesResponseDTO. Unlike the other transaction
 * requests here, it extends JsonApiRequest directly and takes no provider options.
 */
package io.mpos.backend.transaction;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.JsonApiRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.provider.backend.options.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;

import java.util.Locale;

public final class VoidTransactionRequest extends JsonApiRequest {

    private ReceiptOptionsBuilder receiptOptions;

    BackendVoidFinalizeTransactionPayloadDTO payload;

    public VoidTransactionRequest(DeviceInformation deviceInformation,
                                  ProviderUrls urls,
                                  Locale locale,
                                  ProviderMode providerMode,
                                  ResponseCallback callback,
                                  Transaction transaction) {
        super(deviceInformation, urls, callback, providerMode);

        receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());

        path = "transactionSessions/" + transaction.getSessionIdentifier() + "/void?" + receiptOptions.buildOptions(locale);

        payload = new DTOConversionHelper().createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, true);

        // transactionId is inherited state. It is taken from the identifier of the Transaction
        // being voided, not from the session identifier used in the path.
        transactionId = transaction.getIdentifier();
    }

    @Override
    public void performRequest() {
        postJson(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }

}
