/*
 * Voids a transaction session by posting a finalize payload to
 * "transactionSessions/{session}/void", with locale-based receipt options in the query. Unlike the
 * other requests here, it extends JsonRequest and takes no provider options. One constructor works
 * from a full Transaction, the other from only a session identifier and a status details code.
 * Both fix path and payload up front, so execute only posts them, expecting a
 * BackendTransactionServicesResponseDTO.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.JsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.Locale;

public final class VoidTransactionRequest extends JsonRequest {

    /**
     * Initialized before either constructor body runs, so both constructors can use it to build
     * the query.
     */
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getMapper());
    BackendVoidFinalizeTransactionPayloadDTO payload;

    public VoidTransactionRequest(final DeviceInformation deviceInformation,
                                  final EndpointProvider endpointProvider,
                                  final Locale locale,
                                  ProviderMode providerMode,
                                  final RequestCallback requestCallback,
                                  final Transaction transaction) {
        super(deviceInformation, endpointProvider, requestCallback, providerMode);

        this.path = "transactionSessions" + "/" + transaction.getSessionIdentifier() + "/void"

                + "?" + queryBuilder.buildOptionsForLocale(locale);


        // The payload is derived from the whole transaction, passing true as the conversion's
        // second argument.
        payload = (new DTOConversionHelper()).createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, true);
        // Only this constructor sets the inherited transactionId; the session-identifier
        // constructor leaves it as the base class set it.
        this.transactionId = transaction.getIdentifier();
    }

    public VoidTransactionRequest(final DeviceInformation deviceInformation,
                                  final EndpointProvider endpointProvider,
                                  final Locale locale,
                                  final ProviderMode providerMode,
                                  final String sessionIdentifier,
                                  final TransactionStatusDetailsCodes detailsCode,
                                  final RequestCallback requestCallback) {
        super(deviceInformation, endpointProvider, requestCallback, providerMode);

        this.path = "transactionSessions" + "/" + sessionIdentifier + "/void"

                + "?" + queryBuilder.buildOptionsForLocale(locale);

        // Without a transaction object, the payload is built from the details code alone.
        payload = (new DTOConversionHelper()).createVoidFinalizeTransactionPayloadDTOForSessionIdentifierTransaction(detailsCode);
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
