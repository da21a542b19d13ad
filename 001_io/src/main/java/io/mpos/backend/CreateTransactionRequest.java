/*
 * Builds a request that creates a transaction session for the current merchant and posts a
 * create-and-execute payload derived from the given transaction and account parameters, expecting
 * a BackendTransactionServicesResponseDTO. The path and the payload are both fixed in the
 * constructor, and execute() only sends them. The request also overrides the API version and
 * reports v2.1.
 */
package io.mpos.backend;

import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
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

public final class CreateTransactionRequest extends MerchantAuthRequest {

    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getObjectMapper());
    private BackendCreateAndExecuteTransactionPayloadDTO payload;

    public CreateTransactionRequest(DeviceInformation deviceInformation,
                                    ProviderEndpoints endpoints,
                                    Locale locale,
                                    ProviderMode mode,
                                    ProviderOptions options,
                                    ResponseCallback callback,
                                    Transaction transaction,
                                    AccountParameters accountParameters) {
        super(deviceInformation, endpoints, callback, mode, options);
        // The merchant identifier comes from the superclass after its constructor has run. The
        // locale goes straight to buildOptionsForLocale, with no normalization step in this class.
        this.path = "merchants/" + getMerchantIdentifier() + "/transactionSessions?" + queryBuilder.buildOptionsForLocale(locale);
        // Because of the cast, a Transaction that is not a DefaultTransaction throws
        // ClassCastException at construction.
        this.payload = new DTOConversionHelper().createCreateAndExecuteTransactionPayloadDTO((DefaultTransaction)transaction, accountParameters);
    }

    @Override
    protected final String apiVersion() {
        return "v2.1";
    }

    @Override
    public final void execute() {
        postJson(getRequestName(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
