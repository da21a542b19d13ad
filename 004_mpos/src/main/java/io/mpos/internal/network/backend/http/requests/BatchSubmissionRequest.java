/*
 * Builds the upload of a batch of transactions for the merchant named in the provider options. The
 * constructor only stores the batch identifier, the transaction list and the date format, and
 * fixes the path. Conversion into a BackendBatchSubmissionRequestDTO waits until execute. That DTO
 * then goes to the inherited put call, with BackendBatchSubmissionResponseDTO as the expected
 * reply type.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.AuthenticatedJsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.offline.TransactionToOfflineTransactionDtoConverter;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionRequestDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.transactions.Transaction;

import java.text.DateFormat;
import java.util.List;

public class BatchSubmissionRequest extends AuthenticatedJsonRequest {

    private final String batchIdentifier;
    /**
     * The caller's list is kept by reference, not copied, so changes the caller makes to it before
     * execute are included in what is sent.
     */
    private final List<Transaction> transactions;
    private final DateFormat dateFormat;

    public BatchSubmissionRequest(final String batchIdentifier,
                                  final List<Transaction> transactions,
                                  final DateFormat dateFormat,
                                  final DeviceInformation deviceInformation,
                                  final EndpointProvider endpointProvider,
                                  final ProviderOptions providerOptions,
                                  final RequestCallback requestCallback) {
        super(deviceInformation, endpointProvider, requestCallback, providerOptions.getProviderMode(), providerOptions);

        this.batchIdentifier = batchIdentifier;
        this.transactions = transactions;
        this.dateFormat = dateFormat;

        // The merchant identifier is read once here, so merchant "m1" gives the path
        // "merchants/m1/transactionBatches".
        this.path = "merchants/" + providerOptions.getMerchantIdentifier() + "/transactionBatches";
    }

    @Override
    public void execute() {
        // Conversion happens on every execute call rather than in the constructor, with a new
        // converter built from the stored date format each time.
        BackendBatchSubmissionRequestDTO requestDTO = new TransactionToOfflineTransactionDtoConverter(new DTOConversionHelper(), dateFormat).createBatchSubmissionRequestDTO(batchIdentifier, transactions);
        put(getUrl(), requestDTO, BackendBatchSubmissionResponseDTO.class);
    }
}
