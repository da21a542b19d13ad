/*
 * Serves read-style backend operations: lookup by transaction identifier, paged transaction
 * queries, and emailing a customer receipt. Each method builds one request from the device
 * information, backend context and provider options held since construction, then executes it with
 * an anonymous ResponseCallback. Success responses are turned into Transaction objects by a
 * DTOConversionHelper created in the constructor. Every listener call echoes the caller's
 * identifying inputs so results can be matched to requests, and errors arrive as MposError and are
 * forwarded unchanged.
 */
package io.mpos.sydatra.processing;

import io.mpos.core.processors.SydatraBackendContext;
import io.mpos.core.processors.TransactionQueryProcessor;
import io.mpos.core.processors.listeners.QueryTransactionsListener;
import io.mpos.core.processors.listeners.ReceiptListener;
import io.mpos.core.processors.listeners.TransactionLookupListener;
import io.mpos.core.processors.sydatra.services.ApiCall;
import io.mpos.core.processors.sydatra.services.ResponseCallback;
import io.mpos.core.processors.sydatra.services.query.LookupTransactionByIdRequest;
import io.mpos.core.processors.sydatra.services.query.QueryTransactionsRequest;
import io.mpos.core.processors.sydatra.services.query.SendReceiptRequest;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;
import java.util.Locale;

/**
 * Holds no mutable state. The fields are set once in the constructor and read by each request.
 */
public class SydatraTxQueryProcessor extends TransactionQueryProcessor {
    private SydatraBackendContext backendContext;
    private DeviceInformation deviceInformation;
    private ProviderOptions providerOptions;
    private DTOConversionHelper conversionHelper;

    public SydatraTxQueryProcessor(DeviceInformation deviceInformation,
                                    SydatraBackendContext backendContext,
                                    Provider provider,
                                    ProviderOptions providerOptions) {
        super(provider);
        this.providerOptions = providerOptions;
        this.backendContext = backendContext;
        this.conversionHelper = new DTOConversionHelper();
        this.deviceInformation = deviceInformation;
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier,
                  final Locale locale,
                  final TransactionLookupListener transactionLookupListener) {
        Log.t("SydatraTxQueryProcessor", "lookupTransaction");

        // Looks up a single transaction by its identifier. The response carries it directly in
        // getData(), with extra details in the embedded part.
        LookupTransactionByIdRequest lookupRequest = new LookupTransactionByIdRequest(
                deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                transactionIdentifier,
                new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback,
                                       BackendTransactionInBodyServicesResponseDTO response) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(response.getData(), response.getEmbedded());
                        // The third argument, the access token, is always null here because a
                        // lookup by identifier returns no token.
                        transactionLookupListener.success(transactionIdentifier, transaction, null);
                    }

                    @Override
                    public void onFailure(ApiCall callback,
                                       MposError mposError) {
                        // The identifier is echoed on failure too, so the listener can tell which
                        // lookup failed.
                        transactionLookupListener.failure(transactionIdentifier, mposError);
                    }
                });

        lookupRequest.execute();
    }

    @Override
    public void queryTransactions(final FilterParameters filterParameters,
                  final boolean excludePending,
                  final int pageIndex,
                  final int pageSize,
                  final Locale locale,
                  final QueryTransactionsListener queryTransactionsListener) {
        Log.t("SydatraTxQueryProcessor", "queryTransactions");

        // Filter, pending exclusion, page index and page size go to the request unchanged. No
        // range check happens here, so a negative index or zero size reaches the backend as given.
        QueryTransactionsRequest queryRequest = new QueryTransactionsRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                filterParameters,
                excludePending,
                pageIndex,
                pageSize,
                new ResponseCallback<BackendTransactionListResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback,
                                               BackendTransactionListResponseDTO response) {
                        // Both the data list and the embedded part feed the conversion, so
                        // transactions can be completed from the embedded details.
                        List<Transaction> transactions = conversionHelper.createTransactionListFromBackendTransactionListDTO(response.getData(), response.getEmbedded());
                        // All four query inputs are echoed with the result, so a caller paging
                        // through results can tell which page this is. For example, index 2 with
                        // size 20 comes back as 2 and 20.
                        queryTransactionsListener.success(filterParameters, excludePending,
                                pageIndex, pageSize, transactions);
                    }

                    @Override
                    public void onFailure(ApiCall callback,
                                       MposError mposError) {
                        queryTransactionsListener.failure(filterParameters, excludePending,
                                pageIndex, pageSize, mposError);
                    }
                });

        queryRequest.execute();
    }

    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier,
                  final String emailAddress,
                  final Locale locale,
                  final ReceiptListener receiptListener) {
        Log.t("SydatraTxQueryProcessor", "sendCustomerReceiptForTransaction");

        // The locale is passed after the email address here, unlike the other requests in this
        // class, where it follows the backend context.
        SendReceiptRequest sendRequest = new SendReceiptRequest(deviceInformation,
                backendContext,
                providerOptions.getProviderMode(),
                providerOptions,
                transactionIdentifier,
                emailAddress,
                locale,
                new ResponseCallback<BackendDataStatusResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback, BackendDataStatusResponseDTO response) {
                        // The status body of the response is not inspected. Any successful
                        // callback counts as sent and reports only the identifier.
                        receiptListener.success(transactionIdentifier);
                    }

                    @Override
                    public void onFailure(ApiCall callback, MposError mposError) {
                        receiptListener.failure(transactionIdentifier, mposError);
                    }
                });

        sendRequest.execute();
    }
}
