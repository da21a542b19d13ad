/*
 * Registers a transaction session for the merchant by posting a converted registration DTO,
 * expecting a BackendTransactionServicesResponseDTO. It shares its path base with
 * CreateTransactionSessionRequest, but adds no query string and keeps the base API version, since
 * getApiVersion is not overridden.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.AuthenticatedJsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Map;

public class TransactionRegistrationRequest extends AuthenticatedJsonRequest {

    /**
     * The body is this single-entry map, so the DTO is nested under the key "transaction" instead
     * of being sent as the top-level object; an initial capacity of 1 fits that one entry.
     */
    Map<String, BackendTransactionRegistrationDTO> transactionsByKey = new HashMap<>(1);

    public TransactionRegistrationRequest(final DeviceInformation deviceInformation, final EndpointProvider endpointProvider, final ProviderMode providerMode, final ProviderOptions providerOptions, TransactionParameters parameters, final RequestCallback requestCallback) {
        super(deviceInformation, endpointProvider, requestCallback, providerMode, providerOptions);

        this.path = "merchants/" + getMerchantIdentifier() + "/transactionSessions";

        // The provider mode goes to the conversion as well as to the base constructor, so the DTO
        // is built for the same mode the request runs in.
        BackendTransactionRegistrationDTO backendTransactionRegistrationDTO = (new DTOConversionHelper()).createTransactionRegistrationDTOFromTransactionParameters(providerMode, parameters);
        this.transactionsByKey.put("transaction", backendTransactionRegistrationDTO);
    }

    @Override
    public void execute() {
        post(getUrl(), transactionsByKey, BackendTransactionServicesResponseDTO.class);
    }
}
