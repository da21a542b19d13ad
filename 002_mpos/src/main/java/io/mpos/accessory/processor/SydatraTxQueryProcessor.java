/*
 * Looks up single transactions, pages through transaction lists, and asks the backend to email a
 * customer receipt. Each method first builds its ResponseCallback, then passes it into a request
 * object along with device information, provider URLs, provider mode and options, and calls
 * execute(). The two lookups convert replies through a DTOConversionHelper owned by this instance.
 * Every error is forwarded as an MposError together with the caller's identifying inputs.
 */
package io.mpos.accessory.processor;

import io.mpos.accessory.callback.StringResultCallback;
import io.mpos.accessory.callback.TransactionIdCallback;
import io.mpos.accessory.callback.TransactionListCallback;
import io.mpos.network.request.AbstractRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.FilterOperations;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.backend.transactions.query.GetTransactionRequest;
import io.mpos.provider.backend.transactions.query.ListTransactionsRequest;
import io.mpos.provider.backend.transactions.query.ReceiptRequest;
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
 * Read-only queries against the backend. Unlike SydatraTransactionProcessor, none of these paths
 * updates the whitelist or processing options.
 */
@SuppressWarnings({"rawtypes","unchecked","deprecation"})
public class SydatraTxQueryProcessor extends FilterOperations {

	private ProviderUrls serviceConfig;
	private ProviderOptions options;
	private DTOConversionHelper conversionHelper;
	private DeviceInformation deviceInformation;

	// Keeps only the collaborators the requests need. Unlike the transaction processor, there is
	// no cast to DefaultProvider and no whitelist cache.
	public SydatraTxQueryProcessor(DeviceInformation deviceInformation,
                                    ProviderUrls serviceConfig, Provider transactionProvider, ProviderOptions options) {
		super(transactionProvider);
		this.options = options;
		this.serviceConfig = serviceConfig;
		this.conversionHelper = new DTOConversionHelper();
		this.deviceInformation = deviceInformation;
	}

	// Success passes null as the third argument, where the session lookup in
	// SydatraTransactionProcessor passes an access token. The transaction identifier is echoed
	// back on both success and failure.
	@Override
	public void lookupTransactionWithTransactionIdentifier(final String transactionIdentifier,
			final Locale languageLocale, final TransactionIdCallback callback) {
		Log.t("SydatraTxQueryProcessor", "lookupTransaction");
		// The callback is built before the request because GetTransactionRequest takes it as a
		// constructor argument.
		final ResponseCallback responseCallback = new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {

            @Override
			public void onSuccess(AbstractRequest request,
                                  BackendTransactionInBodyServicesResponseDTO responseDTO) {
				Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData(),
						responseDTO.getEmbedded());
				callback.success(transactionIdentifier, transaction, null);
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(transactionIdentifier, error);
			}
		};
		GetTransactionRequest lookupTxRequest = new GetTransactionRequest(this.deviceInformation, serviceConfig, 
				languageLocale, this.options.getProviderMode(), this.options, transactionIdentifier, responseCallback);
		lookupTxRequest.execute();
	}

	@Override
	public void queryTransactions(final FilterParameters filterParameters,
			final boolean includeReceipt,
			final int page, final int pageSize,
			final Locale languageLocale, final TransactionListCallback callback) {
		// The filter, receipt flag, page and page size are echoed back unchanged on both success and
		// failure. This lets a caller with several queries in flight match each result to its
		// request.
		Log.t("SydatraTxQueryProcessor", "queryTransactions");
		
		ResponseCallback responseCallback = new ResponseCallback<BackendTransactionListResponseDTO>() {

            @Override
			public void onSuccess(AbstractRequest request,
                                  BackendTransactionListResponseDTO responseDTO) {
				// The reply's data and embedded sections are converted together into this page's
				// list of transactions.
				List<Transaction> list = conversionHelper.createTransactionListFromBackendTransactionListDTO(responseDTO.getData(), responseDTO.getEmbedded());
				callback.success(filterParameters, includeReceipt, page, pageSize, list);
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(filterParameters, includeReceipt, page, pageSize, error);
			}
		};
		
		// page and pageSize go to the request unchanged, and no range check is made on them here.
		ListTransactionsRequest queryTxRequest = new ListTransactionsRequest(this.deviceInformation, serviceConfig, languageLocale,
				this.options.getProviderMode(), this.options, filterParameters, includeReceipt, page, pageSize, responseCallback);
		queryTxRequest.execute();
	}

	// Only the outcome matters: the status DTO is never read, and success reports just the
	// transaction identifier.
	@Override
	public void sendCustomerReceipt(final String transactionIdentifier,
			final String email, final Locale languageLocale,
			final StringResultCallback callback) {
		Log.t("SydatraTxQueryProcessor", "sendCustomerReceiptForTransaction");
		final ResponseCallback responseCallback = new ResponseCallback<BackendDataStatusResponseDTO>() {
			
			@Override
			public void onSuccess(AbstractRequest request,
					BackendDataStatusResponseDTO responseDTO) {
				callback.success(transactionIdentifier);
			}
			
			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(transactionIdentifier, error);
			}
		};
		// ReceiptRequest takes provider mode and options before the identifier and email, with the
		// locale last. The other requests here take the locale earlier.
		final ReceiptRequest customerReceiptRequest = new ReceiptRequest(this.deviceInformation, serviceConfig, this.options.getProviderMode(), this.options,
                transactionIdentifier, email, languageLocale, responseCallback);
		customerReceiptRequest.execute();
	}

}
