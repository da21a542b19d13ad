/*
 * Voids a transaction session through a JSON POST to "transactionSessions/<session>/void" with
 * receipt options for the locale. Unlike the other requests, it extends EndpointService and takes
 * a provider mode instead of provider options. Both public methods pass to postVoid, which sets
 * the listener, identifier and endpoint and then posts. They differ only in the payload: one is
 * built from a full Transaction, the other from a status details code when only the session
 * identifier is known.
 */
package io.mpos.network.sydatra.requests;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.EndpointService;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.sydatra.support.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.Locale;

public final class VoidRequest extends EndpointService {

    private DTOConversionHelper dtoHelper;
    /**
     * Created once in the constructor and reused for every void made through this instance.
     */
    private ReceiptOptionsBuilder receiptOptions;

    public VoidRequest(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderMode providerMode, DTOConversionHelper dtoHelper) {
        super(deviceInformation, environmentUrls, providerMode);
        this.dtoHelper = dtoHelper;
        this.receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());
    }


    /**
     * The transaction's session identifier, not its own identifier, forms both the path and the
     * stored identifier.
     */
    public void voidTransaction(Transaction transaction, Locale locale, HttpServiceListener httpServiceListener) {
        postVoid(transaction.getSessionIdentifier(),
                dtoHelper.createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, true),
                String.format("transactionSessions/%s/void?%s", transaction.getSessionIdentifier(), receiptOptions.buildReceiptOptions(locale)),
                httpServiceListener);
    }

    public void voidSession(String sessionIdentifier, TransactionStatusDetailsCodes statusDetailsCode, Locale locale, HttpServiceListener httpServiceListener) {
        // The payload carries only the status details code, built by a new DTOConversionHelper
        // instance instead of the injected dtoHelper.
        postVoid(sessionIdentifier,
                new DTOConversionHelper().createVoidFinalizeTransactionPayloadDTOForSessionIdentifierTransaction(statusDetailsCode),
                String.format("transactionSessions/%s/void?%s", sessionIdentifier, receiptOptions.buildReceiptOptions(locale)),
                httpServiceListener);
    }

    private void postVoid(String sessionIdentifier, BackendVoidFinalizeTransactionPayloadDTO payload, String endPoint, HttpServiceListener httpServiceListener) {
        this.httpServiceListener = httpServiceListener;
        // The session identifier is stored in the inherited transactionIdentifier field.
        this.transactionIdentifier = sessionIdentifier;
        setEndPoint(endPoint);

        // The endpoint must be set before this line, because createServiceUrl builds the URL from
        // it.
        postJson(createServiceUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
