/*
 * Opens a transaction session for the merchant. The constructor points the request at the
 * merchant's transactionSessions path and turns the transaction parameters into a single
 * registration DTO. performRequest posts that DTO and expects a
 * BackendTransactionServicesResponseDTO.
 */
package io.mpos.backend.transaction;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Map;

public class TransactionSessionRequest extends BaseTransactionRequest {

    /**
     * Holds exactly one entry, under the key "transaction", so the posted JSON wraps the
     * registration in an object with that single field; the initial capacity of 1 matches this.
     */
    Map<String, BackendTransactionRegistrationDTO> transactionRegistrations = new HashMap<>(1);

    public TransactionSessionRequest(DeviceInformation deviceInformation,
                                     ProviderUrls urls,
                                     ProviderMode providerMode,
                                     ProviderOptions providerOptions,
                                     TransactionParameters parameters,
                                     ResponseCallback callback) {
        super(deviceInformation, urls, callback, providerMode, providerOptions);

        path = "merchants/" + getMerchantIdentifier() + "/transactionSessions";

        // A new conversion helper is made for each request, and the provider mode is handed to it
        // along with the parameters.
        BackendTransactionRegistrationDTO transactionRegistration = new DTOConversionHelper().createTransactionRegistrationDTOFromTransactionParameters(providerMode, parameters);
        transactionRegistrations.put("transaction", transactionRegistration);
    }

    @Override
    public void performRequest() {
        postJson(getUrl(), transactionRegistrations, BackendTransactionServicesResponseDTO.class);
    }

}
