/*
 * Requests a DCC lookup for an existing transaction session. The constructor derives the path from
 * the transaction's session identifier and converts the transaction into a BackendDccRequestDTO,
 * and execute() posts that DTO, expecting a BackendTransactionServicesResponseDTO.
 */
package io.mpos.backend;

import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDccRequestDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

public final class DccLookupRequest extends MerchantAuthRequest {

    private BackendDccRequestDTO payload;

    public DccLookupRequest(DeviceInformation deviceInformation,
                            ProviderEndpoints endpoints,
                            ProviderMode mode,
                            ProviderOptions options,
                            ResponseCallback callback,
                            Transaction transaction
    ) {
        super(deviceInformation, endpoints, callback, mode, options);
        String sessionIdentifier = transaction.getSessionIdentifier();
        // With session identifier s1, the path is transactionSessions/s1/dcc. A null identifier
        // yields transactionSessions/null/dcc, because String.format renders null as the text
        // null.
        this.path = String.format("transactionSessions/%s/dcc", sessionIdentifier);
        // Because of the cast, only DefaultTransaction instances can be converted; any other
        // Transaction implementation throws ClassCastException here.
        this.payload = new DTOConversionHelper().createDccLookupDTO((DefaultTransaction)transaction);
    }

    @Override
    public final void execute() {
        postJson(getRequestName(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
