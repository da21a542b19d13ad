/*
 * Prepares a request that creates a transaction session for the merchant. The query string carries
 * receipt options for the given locale, and the payload is converted from the transaction and
 * account parameters. The constructor fixes both path and payload, so execute just posts the
 * payload under API version v2.2 and expects a BackendTransactionServicesResponseDTO.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.AuthenticatedJsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCreateAndExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;

import java.util.Locale;

public class CreateTransactionSessionRequest extends AuthenticatedJsonRequest {

    /**
     * Field initializers run after the super constructor returns, so getMapper is called on an
     * initialized base, and queryBuilder exists before the constructor body builds the path.
     */
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getMapper());
    private BackendCreateAndExecuteTransactionPayloadDTO payload;
    private AccountParameters accountParameters;

    public CreateTransactionSessionRequest(DeviceInformation deviceInformation, EndpointProvider endpointProvider, Locale locale, ProviderMode providerMode, ProviderOptions providerOptions, RequestCallback requestCallback, Transaction transaction, AccountParameters accountParameters) {
        super(deviceInformation, endpointProvider, requestCallback, providerMode, providerOptions);
        this.accountParameters = accountParameters;

        this.path = "merchants/" + getMerchantIdentifier() + "/transactionSessions"

                + "?" + queryBuilder.buildOptionsForLocale(locale);

        // The cast requires a DefaultTransaction; any other Transaction implementation fails here
        // with a ClassCastException.
        payload = new DTOConversionHelper().createCreateAndExecuteTransactionPayloadDTO((DefaultTransaction) transaction, accountParameters);
    }

    @Override
    protected String getApiVersion() {
        return "v2.2";
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
