/*
 * Uploads a batch of offline transactions for the merchant as one authenticated JSON PUT.
 * submitBatch sets the listener and the endpoint before it builds the URL. The injected converter
 * turns the batch identifier and the transaction list into the request body, and the reply is
 * parsed as a batch submission response.
 */
package io.mpos.network.sydatra.requests;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.offline.TransactionToOfflineTransactionDtoConverter;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionRequestDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionResponseDTO;
import io.mpos.transactions.Transaction;

import java.util.List;

public class BatchSubmissionRequest extends MerchantAuthService {

    private TransactionToOfflineTransactionDtoConverter converter;

    public BatchSubmissionRequest(DeviceInformation information,
                                  EnvironmentUrls environmentUrls,
                                  ProviderOptions providerOptions,
                                  TransactionToOfflineTransactionDtoConverter converter) {
        super(information, environmentUrls, providerOptions);
        this.converter = converter;
    }

    public void submitBatch(String batchIdentifier, List<Transaction> transactions, HttpServiceListener listener) {
        httpServiceListener = listener;
        // The path depends only on the merchant identifier, so all batches target the same
        // collection; the batch is told apart only by the identifier inside the body.
        setEndPoint(String.format("merchants/%s/transactionBatches", getMerchantIdentifier()));
        BackendBatchSubmissionRequestDTO dto = converter.createBatchSubmissionRequestDTO(batchIdentifier, transactions);
        // Sent as PUT, not POST; the URL must be created here, after setEndPoint above.
        putJson(createServiceUrl(), dto, BackendBatchSubmissionResponseDTO.class);
    }
}
