/*
 * Connects the inherited TransactionProcessor operations to backend request objects. Most methods
 * build one request from the device information, backend context and provider options held since
 * construction, attach an anonymous ResponseCallback, and call execute on it. On success the
 * callback turns the response DTO into domain objects through one shared DTOConversionHelper and
 * hands them to the caller's listener. On failure it forwards the MposError unchanged. Session
 * lookup and terminal setup also store the returned whitelisted readers in the WhitelistCache and
 * write whitelist accessories and processing options into the shared configuration, so later calls
 * see that refreshed state.
 */
package io.mpos.sydatra.processing;

import io.mpos.core.options.ProcessingOptionsContainer;
import io.mpos.core.processors.SydatraBackendContext;
import io.mpos.core.processors.TransactionProcessor;
import io.mpos.core.processors.listeners.BatchSubmissionListener;
import io.mpos.core.processors.listeners.CaptureListener;
import io.mpos.core.processors.listeners.ConfigurationListener;
import io.mpos.core.processors.listeners.DccListener;
import io.mpos.core.processors.listeners.RefundListener;
import io.mpos.core.processors.listeners.TerminalSetupListener;
import io.mpos.core.processors.listeners.TipAdjustListener;
import io.mpos.core.processors.listeners.TransactionExecutionListener;
import io.mpos.core.processors.listeners.TransactionFinalizeListener;
import io.mpos.core.processors.listeners.TransactionLookupListener;
import io.mpos.core.processors.listeners.VoidListener;
import io.mpos.core.processors.sydatra.services.ApiCall;
import io.mpos.core.processors.sydatra.services.ResponseCallback;
import io.mpos.core.processors.sydatra.services.transactions.CaptureRequest;
import io.mpos.core.processors.sydatra.services.transactions.CreateAndExecuteTransactionRequest;
import io.mpos.core.processors.sydatra.services.transactions.DccLookupRequest;
import io.mpos.core.processors.sydatra.services.transactions.ExecuteExternalRequest;
import io.mpos.core.processors.sydatra.services.transactions.ExecuteTransactionRequest;
import io.mpos.core.processors.sydatra.services.transactions.FetchConfigurationRequest;
import io.mpos.core.processors.sydatra.services.transactions.FetchWhitelistRequest;
import io.mpos.core.processors.sydatra.services.transactions.FinalizeTransactionRequest;
import io.mpos.core.processors.sydatra.services.transactions.LookupTransactionRequest;
import io.mpos.core.processors.sydatra.services.transactions.RefundRequest;
import io.mpos.core.processors.sydatra.services.transactions.SendMetricsRequest;
import io.mpos.core.processors.sydatra.services.transactions.SubmitMetricsRequest;
import io.mpos.core.processors.sydatra.services.transactions.SubmitTransactionsBatchRequest;
import io.mpos.core.processors.sydatra.services.transactions.TipAdjustRequest;
import io.mpos.core.processors.sydatra.services.transactions.VoidTransactionRequest;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.ConfigurationDtoToConfigurationConverter;
import io.mpos.shared.offline.SubmittedTransactionConverter;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionResponseDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineConfigurationDataDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineConfigurationResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stateless between calls apart from the configuration and whitelist cache, which only the
 * session-lookup and terminal-setup success paths modify. Every other method just turns one
 * backend response into one listener call.
 */
public class SydatraTransactionProcessor extends TransactionProcessor {
    /**
     * Tag for every Log.t trace in this class. Only setupTerminal and fetchConfiguration write no
     * trace.
     */
    private final String logTag = "SydatraTransactionProcessor";
    private final ProviderOptions providerOptions;
    /**
     * Created once in the constructor and shared by all callbacks except the batch-submission one,
     * which builds its own helper.
     */
    private final DTOConversionHelper conversionHelper;
    private final DeviceInformation deviceInformation;
    /**
     * Keyed by the merchant identifier from providerOptions, so each merchant's readers overwrite
     * that merchant's previous entry.
     */
    private final WhitelistCache whitelistCache;
    private final SydatraBackendContext backendContext;
    /**
     * Held as AbstractConfiguration rather than Configuration because the whitelist and
     * processing-option setters used in the success callbacks are called on this type.
     */
    private final AbstractConfiguration configuration;

    public SydatraTransactionProcessor(Configuration configuration,
                                        WhitelistCache whitelistCache,
                                        DeviceInformation deviceInformation,
                                        SydatraBackendContext sydatraBackendContext,
                                        Provider provider,
                                        ProviderOptions providerOptions) {
        super(provider);
        // The Configuration passed in must actually be an AbstractConfiguration, or the cast
        // throws ClassCastException and no processor is built.
        this.configuration = (AbstractConfiguration)configuration;
        this.whitelistCache = whitelistCache;
        this.deviceInformation = deviceInformation;
        this.backendContext = sydatraBackendContext;
        this.providerOptions = providerOptions;
        // Built here, not injected, so every instance converts responses with its own helper.
        this.conversionHelper = new DTOConversionHelper();
    }

    @Override
    public void lookupTransactionWithSessionIdentifier(final String sessionIdentifier,
                  final TransactionLookupListener transactionLookupListener) {
        Log.t(this.logTag, "lookupTransactionWithSessionIdentifier");

        // Looks up a session by its identifier. The response carries both the transaction and the
        // merchant's reader whitelist and processing options, which this call uses to refresh the
        // shared state.
        new LookupTransactionRequest(deviceInformation,
                backendContext,
                providerOptions,
                sessionIdentifier,
                new ResponseCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback,
                                       BackendTransactionServicesResponseDTO backendResponse) {
                        // Stores the raw reader DTO list, not the converted accessories. The
                        // converted set is stored separately in the configuration on the next
                        // lines.
                        whitelistCache.put(providerOptions.getMerchantIdentifier(), backendResponse.getData().getWhiteListReaders());

                        Set<WhitelistAccessory> whitelistAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(backendResponse.getData().getWhiteListReaders());
                        configuration.setWhitelistAccessories(whitelistAccessories);

                        ProcessingOptionsContainer container = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(backendResponse.getData().getProcessingOptions());
                        configuration.setProcessingOptionsContainer(container);

                        // Builds the transaction from the whole response data object. The execute,
                        // finalize and void paths instead convert only the nested getTransaction()
                        // part together with the embedded data.
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(backendResponse.getData());
                        String accessToken = conversionHelper.createAccessTokenFromResponseEmbeddedDTO(backendResponse.getEmbedded());

                        // The listener runs last, after the configuration has been updated, so
                        // code reacting to success already sees the new whitelist and processing
                        // options. The original sessionIdentifier is echoed so the caller can
                        // match the result to its request.
                        transactionLookupListener.success(sessionIdentifier, transaction, accessToken);
                    }

                    @Override
                    public void onFailure(ApiCall callback,
                                       MposError mposError) {
                        // On failure nothing in the cache or configuration is touched, so earlier
                        // whitelist and processing options stay in place.
                        transactionLookupListener.failure(sessionIdentifier, mposError);
                    }
                }).execute();
    }

    /**
     * Creates and runs the transaction in a single backend round trip, sending both the
     * transaction and the account parameters.
     */
    @Override
    public void createAndExecuteTransaction(final Transaction transaction,
                  final AccountParameters accountParameters,
                  final Locale locale,
                  final TransactionExecutionListener transactionExecutionListener) {
        Log.t(this.logTag, "createAndExecuteTransaction");
        CreateAndExecuteTransactionRequest request = new CreateAndExecuteTransactionRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                new ResponseCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback,
                                       BackendTransactionServicesResponseDTO backendResponse) {
                        // This local transaction shadows the method parameter. Inside onSuccess
                        // the listener receives the backend's converted copy, while onFailure
                        // below reports the caller's original object.
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData().getTransaction(), backendResponse.getEmbedded());
                        transactionExecutionListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback,
                                       MposError mposError) {
                        // Here transaction refers to the method parameter, since onFailure
                        // declares no local of that name.
                        transactionExecutionListener.failure(transaction, mposError);
                    }
                },
                transaction,
                accountParameters);

        request.execute();
    }

    @Override
    public void executeTransaction(final Transaction transaction,
                  final AccountParameters accountParameters,
                  final Locale locale,
                  final TransactionExecutionListener transactionExecutionListener) {
        Log.t(this.logTag, "executeTransaction_accountParameters");
        // Same request class as the internal route below. The only difference is that the caller's
        // account parameters are passed instead of null.
        ExecuteTransactionRequest request = new ExecuteTransactionRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                accountParameters,
                new ResponseCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback,
                                       BackendTransactionServicesResponseDTO backendResponse) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData().getTransaction(), backendResponse.getEmbedded());
                        transactionExecutionListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback,
                                       MposError mposError) {
                        transactionExecutionListener.failure(transaction, mposError);
                    }
                },
                transaction);

        request.execute();
    }

    @Override
    public void executeTransactionRouteInternal(final Transaction transaction,
                  final Locale locale,
                  final TransactionExecutionListener transactionExecutionListener) {
        Log.t(this.logTag, "executeTransactionRouteInternal");
        // Executes an already existing transaction without account parameters. The request is
        // otherwise identical to executeTransaction.
        ExecuteTransactionRequest request = new ExecuteTransactionRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                null,
                new ResponseCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback,
                                       BackendTransactionServicesResponseDTO backendResponse) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData().getTransaction(), backendResponse.getEmbedded());
                        transactionExecutionListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback,
                                       MposError mposError) {
                        transactionExecutionListener.failure(transaction, mposError);
                    }
                },
                transaction);

        request.execute();
    }

    @Override
    public void executeTransactionRouteExternal(final Transaction transaction, final TransactionExecutionListener transactionExecutionListener) {
        Log.t(this.logTag, "executeTransactionRouteExternal");
        // The transaction must be a DefaultTransaction with an accessory attached. Otherwise the
        // cast or the getAccessory call throws before any listener is notified.
        final WhitelistAccessory whitelistAccessory = ((DefaultTransaction)transaction).getAccessory().getWhitelistAccessory();

        // An accessory with no whitelist entry is rejected locally with ACCESSORY_NOT_WHITELISTED,
        // and the return keeps the backend from being contacted at all.
        if (whitelistAccessory == null) {
            transactionExecutionListener.failure(transaction, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot execute transaction. Accessory not whitelisted"));
            return;
        }

        // Unlike the other execute paths, this request gets no locale or provider options; the
        // whitelist accessory is passed instead.
        ExecuteExternalRequest request = new ExecuteExternalRequest(deviceInformation,
                backendContext,
                providerOptions.getProviderMode(),
                whitelistAccessory,
                new ResponseCallback<BackendExecuteTransactionResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback,
                                       BackendExecuteTransactionResponseDTO backendResponse) {
                        // The response type is BackendExecuteTransactionResponseDTO, so the
                        // single-argument converter overload is used on its data alone, with no
                        // embedded part.
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData());
                        transactionExecutionListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback,
                                       MposError mposError) {
                        transactionExecutionListener.failure(transaction, mposError);
                    }
                },
                transaction);

        request.execute();
    }

    @Override
    public void finalizeTransaction(final Transaction transaction,
                  final Locale locale,
                  final TransactionFinalizeListener transactionFinalizeListener) {
        Log.t(this.logTag, "finalizeTransaction");
        // Finalization passes no provider options, only the provider mode, to the request.
        FinalizeTransactionRequest request = new FinalizeTransactionRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                new ResponseCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback,
                                       BackendTransactionServicesResponseDTO backendResponse) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData().getTransaction(), backendResponse.getEmbedded());
                        transactionFinalizeListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback,
                                       MposError mposError) {
                        transactionFinalizeListener.failure(transaction, mposError);
                    }
                },
                transaction);

        request.execute();
    }

    @Override
    public void voidTransaction(final Transaction transaction, final Locale locale, final VoidListener voidListener) {
        Log.t(this.logTag, "voidTransaction");
        // Like finalize, the void request gets the provider mode but not the full provider
        // options.
        VoidTransactionRequest request = new VoidTransactionRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                new ResponseCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback, BackendTransactionServicesResponseDTO backendResponse) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData().getTransaction(), backendResponse.getEmbedded());
                        voidListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback, MposError mposError) {
                        // The failure carries the original transaction so the caller knows which
                        // void failed.
                        voidListener.failure(transaction, mposError);
                    }
                },
                transaction);

        request.execute();
    }

    @Override
    public void refundTransactionV2(final TransactionParameters transactionParameters,
                  final Locale locale,
                  final RefundListener refundListener) {
        Log.t(this.logTag, "refundTransactionV2");
        // Refund request sent as version "v2". refundTransactionV21 is identical except for the
        // "v2.1" string, so any change to the callback must be made in both.
        RefundRequest request = new RefundRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                "v2",
                transactionParameters,
                new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback, BackendTransactionInBodyServicesResponseDTO backendResponse) {
                        // With the InBody response the transaction sits directly in getData(),
                        // rather than nested under getData().getTransaction() as in
                        // BackendTransactionServicesResponseDTO.
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData(), backendResponse.getEmbedded());
                        refundListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback, MposError mposError) {
                        // RefundListener.failure takes only the error, since no transaction object
                        // exists before the refund succeeds.
                        refundListener.failure(mposError);
                    }
                });

        request.execute();
    }

    @Override
    public void refundTransactionV21(final TransactionParameters transactionParameters,
                  final Locale locale,
                  final RefundListener refundListener) {
        Log.t(this.logTag, "refundTransactionV21");
        // Same flow as refundTransactionV2, with "v2.1" passed as the version.
        RefundRequest request = new RefundRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                "v2.1",
                transactionParameters,
                new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback, BackendTransactionInBodyServicesResponseDTO backendResponse) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData(), backendResponse.getEmbedded());
                        refundListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback, MposError mposError) {
                        refundListener.failure(mposError);
                    }
                });

        request.execute();
    }

    @Override
    public void setupTerminal(final TransactionParameters transactionParameters,
                  final TerminalSetupListener terminalSetupListener) {
        // Fetches the merchant's whitelist and processing options using the transaction
        // parameters. The success handling mirrors session lookup, except that the listener gets
        // no identifier echo.
        FetchWhitelistRequest fetchWhitelistRequest = new FetchWhitelistRequest(deviceInformation,
                backendContext,
                providerOptions.getProviderMode(),
                providerOptions,
                transactionParameters,
                new ResponseCallback<BackendTransactionServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback, BackendTransactionServicesResponseDTO backendResponse) {
                        // Cache the merchant's whitelisted readers and apply them to the configuration
                        Set<WhitelistAccessory> whitelistAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(backendResponse.getData().getWhiteListReaders());
                        // Cached under the merchant identifier with the raw reader DTOs, as in
                        // session lookup. Here the accessory set is converted before caching, but
                        // both are done before the listener runs.
                        whitelistCache.put(providerOptions.getMerchantIdentifier(), backendResponse.getData().getWhiteListReaders());
                        configuration.setWhitelistAccessories(whitelistAccessories);

                        ProcessingOptionsContainer container = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(backendResponse.getData().getProcessingOptions());
                        configuration.setProcessingOptionsContainer(container);

                        // The transaction and access token come from the same response that
                        // refreshed the configuration. Callers therefore receive them only after
                        // the whitelist and options are in place.
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(backendResponse.getData());
                        String accessToken = conversionHelper.createAccessTokenFromResponseEmbeddedDTO(backendResponse.getEmbedded());
                        terminalSetupListener.success(transaction, accessToken);
                    }

                    @Override
                    public void onFailure(ApiCall callback, MposError mposError) {
                        // On failure the cache and configuration keep whatever an earlier lookup
                        // or setup stored.
                        terminalSetupListener.failure(mposError);
                    }
                });

        fetchWhitelistRequest.execute();
    }

    @Override
    public void captureTransaction(final TransactionParameters transactionParameters,
                  final Locale locale,
                  final CaptureListener captureListener) {
        Log.t(this.logTag, "captureTransaction");
        // Capture follows the refund pattern: InBody response, transaction in getData(), and a
        // failure that reports only the error.
        CaptureRequest request = new CaptureRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                transactionParameters,
                new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback, BackendTransactionInBodyServicesResponseDTO backendResponse) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData(), backendResponse.getEmbedded());
                        captureListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback, MposError mposError) {
                        captureListener.failure(mposError);
                    }
                });

        request.execute();
    }

    @Override
    public void tipAdjustTransaction(final TransactionParameters transactionParameters,
                  final Locale locale,
                  final TipAdjustListener tipAdjustListener) {
        Log.t(this.logTag, "tipAdjustTransaction");
        // Tip adjust uses the same request shape and callback handling as capture.
        TipAdjustRequest request = new TipAdjustRequest(deviceInformation,
                backendContext,
                locale,
                providerOptions.getProviderMode(),
                providerOptions,
                transactionParameters,
                new ResponseCallback<BackendTransactionInBodyServicesResponseDTO>() {
                    @Override
                    public void onSuccess(ApiCall callback, BackendTransactionInBodyServicesResponseDTO backendResponse) {
                        Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendResponse.getData(), backendResponse.getEmbedded());
                        tipAdjustListener.success(transaction);
                    }

                    @Override
                    public void onFailure(ApiCall callback, MposError mposError) {
                        tipAdjustListener.failure(mposError);
                    }
                });

        request.execute();
    }

    @Override
    public void sendMetrics(final GenericOperationSuccessFailureListener<TransactionProcessor, Void> successFailureListener) {
        Log.t(this.logTag, "sendMetrics");
        // Raw ResponseCallback, because the response body is ignored and only success or failure
        // is reported.
        SendMetricsRequest request = new SendMetricsRequest(deviceInformation,
                backendContext,
                providerOptions.getProviderMode(),
                providerOptions,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiCall apiCall, Object backendResponseData) {
                        // The listener may be null, in which case the outcome is silently dropped.
                        // The metrics callbacks are the only ones here that guard against this,
                        // alongside configuration and batch submission.
                        if (successFailureListener != null) {
                            // SydatraTransactionProcessor.this is needed because a bare this
                            // inside the anonymous callback would be the callback itself. The
                            // result is null to match the Void type.
                            successFailureListener.onOperationSuccess(SydatraTransactionProcessor.this, null);
                        }
                    }

                    @Override
                    public void onFailure(ApiCall apiCall, MposError mposError) {
                        if (successFailureListener != null) {
                            successFailureListener.onOperationFailure(SydatraTransactionProcessor.this, mposError);
                        }
                    }
                });

        request.execute();
    }

    @Override
    public void submitMetrics(final List<BackendMetricsDTO> metrics,
                  final GenericOperationSuccessFailureListener<TransactionProcessor, Void> successFailureListener) {
        Log.t(this.logTag, "submitMetrics");
        // Unlike sendMetrics, the caller supplies the metrics list, and no provider mode is
        // passed.
        SubmitMetricsRequest request = new SubmitMetricsRequest(metrics,
                deviceInformation,
                backendContext,
                providerOptions,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiCall apiCall, Object backendResponseData) {
                        if (successFailureListener != null) {
                            successFailureListener.onOperationSuccess(SydatraTransactionProcessor.this, null);
                        }
                    }

                    @Override
                    public void onFailure(ApiCall apiCall, MposError mposError) {
                        if (successFailureListener != null) {
                            successFailureListener.onOperationFailure(SydatraTransactionProcessor.this, mposError);
                        }
                    }
                });

        request.execute();
    }

    @Override
    public void fetchConfiguration(final Locale locale,
                  final ConfigurationListener configurationListener) {
        // Fetches offline configuration. The raw callback type means the response arrives as
        // Object and must be cast in onSuccess.
        FetchConfigurationRequest request = new FetchConfigurationRequest(locale,
                deviceInformation,
                backendContext,
                providerOptions,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiCall apiCall,
                                       Object backendResponseData) {
                        // If the backend response is not a BackendOfflineConfigurationResponseDTO,
                        // this cast throws inside onSuccess, and neither listener method is
                        // called.
                        BackendOfflineConfigurationDataDTO backendConfiguration = ((BackendOfflineConfigurationResponseDTO)backendResponseData).getData();
                        // A converter is built for each response, wrapping the shared helper, to
                        // split the data into the active token, the deprecated tokens and the
                        // merchant details.
                        ConfigurationDtoToConfigurationConverter converter = new ConfigurationDtoToConfigurationConverter(conversionHelper);
                        ConfigurationToken activeToken = converter.createActiveConfigurationTokenFromDto(backendConfiguration.getActive());
                        List<ConfigurationToken> deprecatedTokens = converter.createDeprecatedConfigurationTokensFromDto(backendConfiguration.getDeprecated());
                        MerchantDetails merchantDetails = converter.createMerchantDetailsFromDto(backendConfiguration.getMerchantDetails());

                        // Conversion above runs even when no listener is registered. Only the
                        // delivery is skipped on null.
                        if (configurationListener != null) {
                            configurationListener.success(activeToken, deprecatedTokens, merchantDetails);
                        }
                    }

                    @Override
                    public void onFailure(ApiCall apiCall, MposError mposError) {
                        if (configurationListener != null) {
                            configurationListener.failure(mposError);
                        }
                    }
                });

        request.execute();
    }

    @Override
    public void submitTransactionsBatch(String batchIdentifier, List<Transaction> transactions, final BatchSubmissionListener batchSubmissionListener) {
        Log.t(this.logTag, "submitTransactionsBatch");
        // The device's ISO 8601 date format is passed so the request can format the transaction
        // dates in the batch.
        SubmitTransactionsBatchRequest request = new SubmitTransactionsBatchRequest(batchIdentifier,
                transactions,
                deviceInformation.getISO8601DateFormat(),
                deviceInformation,
                backendContext,
                providerOptions,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiCall apiCall,
                                       Object backendResponse) {
                        // Uses a fresh DTOConversionHelper instead of the shared field.
                        SubmittedTransactionConverter converter = new SubmittedTransactionConverter(new DTOConversionHelper());
                        // Raw List, because the converter's result is passed straight to the
                        // listener without element access here.
                        List submittedTransactions = converter.createSubmittedTransactionsFromDTO((BackendBatchSubmissionResponseDTO) backendResponse);

                        if (batchSubmissionListener != null) {
                            batchSubmissionListener.success(submittedTransactions);
                        }
                    }

                    @Override
                    public void onFailure(ApiCall apiCall,
                                       MposError mposError) {
                        if (batchSubmissionListener != null) {
                            batchSubmissionListener.failure(mposError);
                        }
                    }
                });

        request.execute();
    }

    @Override
    public void dccLookup(final Transaction transaction, final DccListener dccListener) {
        Log.t(this.logTag, "dccLookup");
        // The transaction is passed as the last argument, after the callback, unlike the other
        // transaction-taking requests.
        DccLookupRequest request = new DccLookupRequest(deviceInformation,
                backendContext,
                providerOptions.getProviderMode(),
                providerOptions,
                new ResponseCallback<BackendTransactionServicesResponseDTO>() {
            @Override
            public void onSuccess(ApiCall apiCall, BackendTransactionServicesResponseDTO backendResponse) {
                // Builds a new transaction from the response data. Its DCC details are handed to
                // the listener separately, alongside the transaction itself.
                Transaction result = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(backendResponse.getData());
                dccListener.success(result, result.getDccDetails());
            }

            @Override
            public void onFailure(ApiCall apiCall, MposError mposError) {
                // Failure reports the caller's original transaction, not a converted one.
                dccListener.failure(transaction, mposError);
            }
        }, transaction);

        request.execute();
    }
}
