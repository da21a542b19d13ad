/*
 * Uploads a batch of offline transactions to the merchant's transactionBatches path with a JSON
 * PUT. The constructor stores the batch identifier, the transactions and the date format, and
 * fixes the path from the merchant identifier in the provider options. Execute converts them into
 * a batch submission DTO and sends it, expecting a batch submission response.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.offline.TransactionToOfflineTransactionDtoConverter;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionRequestDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.transactions.Transaction;

import java.text.DateFormat;
import java.util.List;

/**
 * Submits a list of offline transactions to the backend.
 */
public final class TransactionBatchSubmitRequest extends MerchantAuthRequest {

    private final String batchIdentifier;
    private final List<Transaction> transactions;
    /**
     * Handed to the offline transaction converter at execute time.
     */
    private final DateFormat dateFormat;

    public TransactionBatchSubmitRequest(final String batchIdentifier, final List<Transaction> transactions, final DateFormat dateFormat,
                                         final DeviceInformation deviceInformation, final ProviderEndpoints endpoints,
                                         final ProviderOptions providerOptions, final ResponseCallback callback) {
        super(deviceInformation, endpoints, callback, providerOptions.getProviderMode(), providerOptions);
        this.batchIdentifier = batchIdentifier;
        this.transactions = transactions;
        this.dateFormat = dateFormat;
        this.path = "merchants/" + providerOptions.getMerchantIdentifier() + "/transactionBatches";
    }

    @Override
    public final void execute() {
        // Conversion happens here rather than in the constructor, so the list contents at execute
        // time are what is sent. A fresh converter and helper are made on each call.
        final BackendBatchSubmissionRequestDTO request = new TransactionToOfflineTransactionDtoConverter(new DTOConversionHelper(), dateFormat).createBatchSubmissionRequestDTO(batchIdentifier, transactions);
        putJson(getRequestName(), request, BackendBatchSubmissionResponseDTO.class);
    }

}
