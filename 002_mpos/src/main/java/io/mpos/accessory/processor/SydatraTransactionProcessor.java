/*
 * Sends transaction operations to a backend and hands each reply, turned into a Transaction, to
 * the caller's callback. Every public operation builds one request or service object from the
 * device information, provider URLs and provider options, gives it an anonymous ResponseCallback
 * and calls execute(). On success most replies go through the shared DTOConversionHelper, and on
 * error the MposError is passed on unchanged. Session lookup and registration also write shared
 * state before reporting success: the whitelist cache keyed by merchant identifier, and the
 * whitelist and processing options in the provider's resource handler. The external payment route
 * later reads that resource handler to find the whitelisted accessory for a transaction's
 * accessory.
 */
package io.mpos.accessory.processor;

import io.mpos.accessory.callback.TransactionCallback;
import io.mpos.accessory.callback.TransactionProcessorPendingListener;
import io.mpos.accessory.callback.TransactionIdCallback;
import io.mpos.accessory.callback.TransactionResultCallback;
import io.mpos.accessory.callback.TransactionStringCallback;
import io.mpos.accessory.callback.TransactionFailureCallback;
import io.mpos.accessory.callback.TransactionReceiptCallback;
import io.mpos.backend.transaction.CaptureTransactionService;
import io.mpos.backend.transaction.ExecutePaymentService;
import io.mpos.backend.transaction.ExecuteTransactionService;
import io.mpos.backend.transaction.MetricsService;
import io.mpos.backend.transaction.RefundTransactionRequest;
import io.mpos.backend.transaction.TransactionSessionRequest;
import io.mpos.backend.transaction.TransactionSessionService;
import io.mpos.backend.transaction.VoidFinalizeTransactionService;
import io.mpos.backend.transaction.VoidTransactionRequest;
import io.mpos.network.request.AbstractRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.operations.TransactionOperations;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;
import java.util.Set;

@SuppressWarnings({"unchecked", "rawtypes","deprecation"})
public class SydatraTransactionProcessor extends TransactionOperations {

	private final String logTag = "SydatraTransactionProcessor";

	private final DeviceInformation deviceInformation;

	private ProviderOptions options;

	private ProviderUrls serviceConfig;
	private DTOConversionHelper conversionHelper;
	private Profiler profiler = Profiler.getInstance();
	// The inherited provider must be a DefaultProvider, or the cast that fetches its whitelist
	// cache throws ClassCastException. The session lookup, registration and external route paths
	// repeat the same cast. The cache reference is taken once here and reused by every later
	// session reply.
	public SydatraTransactionProcessor(DeviceInformation deviceInformation,
                                        ProviderUrls serviceConfig, Provider transactionProvider, ProviderOptions options) {
		super(transactionProvider);
		this.options = options;
		conversionHelper = new DTOConversionHelper();
		this.serviceConfig = serviceConfig;
		this.deviceInformation = deviceInformation;
		this.whitelistCache = ((DefaultProvider)provider).getWhitelistCache();
	}

	// Assigned in the constructor even though it is declared below it. It holds the raw whitelist
	// reader DTOs per merchant identifier, and only the session lookup and registration replies
	// write to it.
	private WhitelistCache whitelistCache;

	// Fetches the backend session for sessionIdentifier. On success it refreshes the shared
	// whitelist and processing options, then converts the transaction and access token and returns
	// both with the same identifier echoed back. On error only the identifier and the MposError
	// reach the callback, and no shared state is touched.
	@Override
	public void lookupTransactionWithSessionIdentifier(final String sessionIdentifier,
			final TransactionIdCallback callback) {
		Log.t(logTag , "lookupTransactionWithSessionIdentifier");
		final TransactionSessionService transactionSessionService = new TransactionSessionService(deviceInformation, serviceConfig, options, sessionIdentifier, new ResponseCallback<BackendTransactionServicesResponseDTO>() {

            @Override
			public void onSuccess(AbstractRequest request,
                                  BackendTransactionServicesResponseDTO responseDTO) {
                // The cache stores the raw reader DTOs, while the resource handler below gets the
                // converted WhitelistAccessory set. Both come from the same response field, so
                // they agree after each successful lookup.
                whitelistCache.put(options.getMerchantIdentifier(), responseDTO.getData().getWhiteListReaders());

				Set<WhitelistAccessory> whitelistAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(responseDTO.getData().getWhiteListReaders());
				((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistAccessories);

				ProcessingOptionsContainer processingOptions = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(responseDTO.getData().getProcessingOptions());
				((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptions);

				// Shared state is updated before callback.success runs, so code started from the
				// success callback already sees the new whitelist and processing options.
				Transaction transaction = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(responseDTO.getData());
				String accessToken = conversionHelper.createAccessTokenFromResponseEmbeddedDTO(responseDTO.getEmbedded());
			callback.success(sessionIdentifier, transaction, accessToken);
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(sessionIdentifier, error);
			}});

		transactionSessionService.execute();
		
	}

	// Success reports the transaction built from the reply's wrapped transaction and its embedded
	// section. onError has no local transaction, so it reports the transaction that was passed in,
	// which is the same object the service was built around.
	@Override
	public void executeTransactionRouteInternal(final Transaction transaction,
			Locale languageLocale, TransactionProcessorPendingListener callback) {
		Log.t(logTag, "executeTransactionRouteInternal");
		final ExecuteTransactionService executeTransactionService = new ExecuteTransactionService(deviceInformation, serviceConfig, languageLocale, options.getProviderMode(), options, new ResponseCallback<BackendTransactionServicesResponseDTO>() {

            @Override
			public void onSuccess(AbstractRequest request,
                                  BackendTransactionServicesResponseDTO responseDTO) {
				Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData().getTransaction(), responseDTO.getEmbedded());
                callback.success(transaction);
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(transaction, error);
			}}, transaction);

		executeTransactionService.execute();
	}

	@Override
	public void executeTransactionRouteExternal(final Transaction transactionToBeCharged,
			final TransactionProcessorPendingListener callback) {
		Log.t(logTag, "executeTransactionRouteExternal");
		// The whitelist entry is resolved before any request is built. If the resource handler
		// throws MposRuntimeException, its error goes to callback.failure and the method returns
		// without contacting the backend. Only that exception is caught, so a ClassCastException
		// from either cast reaches the caller.
		WhitelistAccessory whitelistAccessory = null;
		try {
			whitelistAccessory = ((DefaultProvider) provider).getResourceHandler().getWhitelistAccessoryForAccessory(((DefaultTransaction)transactionToBeCharged).getAccessory());
		} catch (MposRuntimeException rte) {
			callback.failure(transactionToBeCharged, rte.getError());
			return;
		}
		// Unlike the internal route, this service gets the whitelisted accessory instead of the
		// provider options. It replies with an execute-transaction DTO whose data alone is
		// converted, with no embedded section.
		final ExecutePaymentService executePaymentService = new ExecutePaymentService(deviceInformation, serviceConfig , options.getProviderMode(), whitelistAccessory, new ResponseCallback<BackendExecuteTransactionResponseDTO>() {

            @Override
			public void onSuccess(AbstractRequest request,
                                  BackendExecuteTransactionResponseDTO responseDTO) {
				Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData());
				callback.success(transaction);
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(transactionToBeCharged, error);
			}}, transactionToBeCharged);
		executePaymentService.execute();
	}
	
	// Failure carries only the MposError, because this callback's failure takes no transaction.
	// The reply's data is the transaction itself rather than a wrapper, so it is converted
	// directly together with the embedded section.
	@Override
	public void refundTransactionWithoutCard(final TransactionParameters parameters, final Locale languageLocale,
			final TransactionResultCallback callback) {
		Log.t(logTag, "refundTransactionV2");
        // Same request as refundTransaction except for the version string, here "v2".
        final RefundTransactionRequest refundTransactionV2 = new RefundTransactionRequest(deviceInformation, serviceConfig, languageLocale, options.getProviderMode(), options, "v2", parameters,
                new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {

                    @Override
                    public void onSuccess(AbstractRequest request,
                                          BackendTransactionInBodyServicesResponseDTO responseDTO) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData(), responseDTO.getEmbedded());

                        callback.success(transaction);
                    }

                    @Override
                    public void onError(AbstractRequest request, MposError error) {
                        callback.failure(error);
                    }
                });
        refundTransactionV2.execute();
	}

	// parameters is not final here, unlike in the v2 method. Java allows this because it is only
	// passed to the request constructor and never read inside the anonymous callback.
	@Override
	public void refundTransaction(TransactionParameters parameters, final Locale languageLocale,
			final TransactionResultCallback callback) { 
		Log.t(logTag, "refundTransactionV21");
        // Same request as refundTransactionWithoutCard except for the version string, here "v2.1".
        final RefundTransactionRequest refundTransactionV21 = new RefundTransactionRequest(deviceInformation, serviceConfig, languageLocale, options.getProviderMode(), options, "v2.1", parameters,
                new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {

                    @Override
                    public void onSuccess(AbstractRequest request,
                                          BackendTransactionInBodyServicesResponseDTO responseDTO) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData(), responseDTO.getEmbedded());

                        callback.success(transaction);
                    }

                    @Override
                    public void onError(AbstractRequest request, MposError error) {
                        callback.failure(error);
                    }
                });
        refundTransactionV21.execute();
	}

	// Built without the provider options, unlike most other services here. The reply wraps the
	// transaction under data, so getData().getTransaction() is what gets converted. Failure
	// reports the transaction that was to be finalized.
	@Override
	public void finalizeTransaction(
			final Transaction transactionToBeFinalized, final Locale languageLocale,
			final TransactionReceiptCallback callback) {
		Log.t(logTag, "finalizeTransaction");
		final VoidFinalizeTransactionService voidFinalizeTransactionService = new VoidFinalizeTransactionService(deviceInformation, serviceConfig, languageLocale, options.getProviderMode(), new ResponseCallback<BackendTransactionServicesResponseDTO>() {

            @Override
			public void onSuccess(AbstractRequest request,
                                  BackendTransactionServicesResponseDTO responseDTO) {
				Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData().getTransaction(), responseDTO.getEmbedded());
				callback.success(transaction);
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(transactionToBeFinalized, error);
			}}, transactionToBeFinalized);
		voidFinalizeTransactionService.execute();
	}

	// Sends a void request for the given transaction. Success returns the voided transaction from
	// the reply, and failure returns the original transactionToBeVoided with the error, so the
	// caller receives a transaction on both paths.
	@Override
	public void abortTransaction(final Transaction transactionToBeVoided, final Locale languageLocale,
			final TransactionFailureCallback callback) {
		Log.t(logTag, "voidTransaction");
		final VoidTransactionRequest voidTransactionRequest = new VoidTransactionRequest(deviceInformation, serviceConfig, languageLocale, options.getProviderMode(), new ResponseCallback<BackendTransactionServicesResponseDTO>() {
			
			@Override
			public void onSuccess(AbstractRequest request,
					BackendTransactionServicesResponseDTO responseDTO) {
				Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData().getTransaction(), responseDTO.getEmbedded());
				callback.success(transaction);
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(transactionToBeVoided, error);
			}}, transactionToBeVoided);
		voidTransactionRequest.execute();
	}

	@Override
	public void registerTransaction(final TransactionParameters parameters,
			final TransactionStringCallback callback) {
		// The success path mirrors lookupTransactionWithSessionIdentifier. It refreshes the whitelist cache, the
		// resource handler's whitelist and processing options before converting the transaction,
		// then returns the transaction with its access token but no session identifier.
		final TransactionSessionRequest transactionSessionRequest = new TransactionSessionRequest(deviceInformation, serviceConfig, options.getProviderMode(), options, parameters, new ResponseCallback<BackendTransactionServicesResponseDTO>() {
			
			@Override
			public void onSuccess(AbstractRequest request,
					BackendTransactionServicesResponseDTO responseDTO) {
				// Here the DTO conversion runs before the cache write, the reverse of the session
				// lookup order. Both still finish before the resource handler update and
				// callback.success.
				Set<WhitelistAccessory> whitelistAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(responseDTO.getData().getWhiteListReaders());
                whitelistCache.put(options.getMerchantIdentifier(), responseDTO.getData().getWhiteListReaders());
                ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistAccessories);


				ProcessingOptionsContainer processingOptions = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(responseDTO.getData().getProcessingOptions());
				((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(processingOptions);

				Transaction transaction = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(responseDTO.getData());
				String accessToken = conversionHelper.createAccessTokenFromResponseEmbeddedDTO(responseDTO.getEmbedded());
				callback.success(transaction, accessToken);
			}
			
			// No session exists yet, so failure carries only the error and leaves the cache and
			// resource handler as they were.
			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(error);
			}
		});
		
		transactionSessionRequest.execute();
	}

	// Capture works from parameters rather than from a Transaction object, so failure reports only
	// the error. Success converts the reply data, which is the transaction itself, together with
	// its embedded section.
	@Override
	public void captureTransaction(final TransactionParameters parameters, final Locale languageLocale,
			final TransactionCallback callback) {
		Log.t(logTag, "captureTransaction");
		final CaptureTransactionService captureTransactionService = new CaptureTransactionService(deviceInformation, 
				serviceConfig,  languageLocale, options.getProviderMode(), options, parameters, new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {

            @Override
			public void onSuccess(AbstractRequest request,
                                  BackendTransactionInBodyServicesResponseDTO responseDTO) {
				Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData(), responseDTO.getEmbedded());
				callback.success(transaction);
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				callback.failure(error);
			}});
		captureTransactionService.execute();
	}

	// The listener may be null, and in that case the request still runs but its outcome is
	// dropped. The reply body is ignored: success reports this processor with a null Void result,
	// and failure reports this processor with the error. SydatraTransactionProcessor.this is
	// needed because a bare this would refer to the anonymous callback.
	@Override
	public void sendMetrics(final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
		Log.t(logTag, "sendMetrics");
		final MetricsService metricsServiceRequest = new MetricsService(this.deviceInformation, serviceConfig, options.getProviderMode(), options, new ResponseCallback() {

			@Override
			public void onSuccess(AbstractRequest request,
					Object responseDTO) {
				if(listener != null) {
					listener.onOperationSuccess(SydatraTransactionProcessor.this, null);
				}
			}

			@Override
			public void onError(AbstractRequest request, MposError error) {
				if(listener != null) {
					listener.onOperationFailure(SydatraTransactionProcessor.this, error);
				}
			}});
		metricsServiceRequest.execute();
	}
}
