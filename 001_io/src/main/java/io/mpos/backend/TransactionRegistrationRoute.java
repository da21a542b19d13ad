/*
 * Registers a new transaction session for the merchant by posting the converted transaction
 * parameters and reading the reply as BackendTransactionServicesResponseDTO. The DTO is nested
 * under a single "transaction" key, so the JSON body has the shape {"transaction": {...}}.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Map;

public final class TransactionRegistrationRoute extends MerchantAuthRequest {

    /**
     * Capacity 1, since the map only ever holds the "transaction" entry.
     */
    private Map<String, BackendTransactionRegistrationDTO> registrationBody = new HashMap<>(1);

    public TransactionRegistrationRoute(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, ProviderMode mode, ProviderOptions providerOptions, TransactionParameters transactionParameters, ResponseCallback callback) {
        super(deviceInformation, providerEndpoints, callback, mode, providerOptions);
        // The merchant identifier comes from the base request, which is already set up once
        // super(...) has returned.
        this.path = "merchants/" + getMerchantIdentifier() + "/transactionSessions";
        BackendTransactionRegistrationDTO dto = new DTOConversionHelper().createTransactionRegistrationDTOFromTransactionParameters(mode, transactionParameters);
        registrationBody.put("transaction", dto);

    }

    @Override
    public final void execute() {
        postJson(getRequestName(), registrationBody, BackendTransactionServicesResponseDTO.class);
    }

}
