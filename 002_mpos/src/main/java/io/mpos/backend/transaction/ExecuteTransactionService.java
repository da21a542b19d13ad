/*
 * Starts payment of a transaction session with a JSON POST to
 * "transactionSessions/<session>/payment". Receipt options derived from the locale are added as
 * query parameters. The constructor builds both the path and the payload from the given
 * transaction. execute only posts them, and the response is mapped to
 * BackendTransactionServicesResponseDTO.
 */
package io.mpos.backend.transaction;

import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.backend.options.ReceiptOptionsBuilder;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

import java.util.Locale;

public class ExecuteTransactionService extends BaseTransactionRequest {

    private ReceiptOptionsBuilder urlBuilder;
    private BackendExecuteTransactionPayloadDTO payload;

    public ExecuteTransactionService(DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode mode, ProviderOptions options, ResponseCallback callback, Transaction transaction) {
        super(deviceInformation, providerUrls, callback, mode, options);
        urlBuilder = new ReceiptOptionsBuilder(this.getObjectMapper());
        // The session identifier is taken from the transaction unencoded. The options string
        // follows "?", so for session "s1" the path starts "transactionSessions/s1/payment?".
        path = "transactionSessions/" + transaction.getSessionIdentifier() + "/payment?" + urlBuilder.buildOptions(locale);
        DTOConversionHelper helper = new DTOConversionHelper();
        // The cast requires a DefaultTransaction. Any other Transaction implementation throws
        // ClassCastException when the request is constructed, before anything is sent.
        payload = helper.createExecuteTransactionDTO((DefaultTransaction)transaction);
    }

    @Override
    public void execute() {
        postJson(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
