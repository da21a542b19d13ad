/*
 * Sends payment, refund, void, capture, tip-adjust, DCC lookup, metrics, offline configuration and
 * batch submissions to the backend. Each public method builds one request or route object from the
 * device information, the ProviderEndpoints sender and values from providerOptions, attaches an
 * anonymous ResponseCallback, and then calls execute(). In most success paths the untyped response
 * is cast to a specific DTO and turned into SDK objects by the shared DTOConversionHelper before
 * the caller's callback runs. Two lookups, queryTransactionByReference and checkTransactionStatus,
 * also write the merchant's whitelist and processing options into the shared configuration and the
 * whitelist cache before they report. Those writes change state that later transactions read.
 */
package io.mpos.internal.processing.backend;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.backend.CaptureTransactionRequest;
import io.mpos.backend.CreateTransactionRequest;
import io.mpos.backend.DccLookupRequest;
import io.mpos.backend.ExecutePaymentRoute;
import io.mpos.backend.MetricsBatchSubmitRequest;
import io.mpos.backend.MetricsRoute;
import io.mpos.backend.OfflineConfigurationRoute;
import io.mpos.backend.PaymentTransactionRoute;
import io.mpos.backend.RefundTransactionRoute;
import io.mpos.backend.TipAdjustRequest;
import io.mpos.backend.TransactionBatchSubmitRequest;
import io.mpos.backend.TransactionRegistrationRoute;
import io.mpos.backend.TransactionSessionRoute;
import io.mpos.backend.VoidFinalizeTransactionRoute;
import io.mpos.backend.VoidTransactionRequest;
import io.mpos.internal.processing.callback.ConfigurationCallback;
import io.mpos.internal.processing.callback.DccCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.internal.processing.callback.SubmittedTransactionsCallback;
import io.mpos.internal.processing.callback.TransactionCallback;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.internal.processing.callback.TransactionStringCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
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
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Final backend implementation of TransactionOperations, and every overriding method is final too.
 * The provider goes only to the superclass. All other collaborators are held in fields and reused
 * by each request this instance builds.
 */
public final class BackendTransactionProcessor extends TransactionOperations {

    /**
     * Source of the provider mode passed to most requests and of the merchant identifier used as
     * the whitelist cache key. Several requests also receive the whole options object.
     */
    final ProviderOptions providerOptions;
    /**
     * Single converter created in the constructor and shared by every response callback, except
     * the batch submission callback, which builds its own.
     */
    final DTOConversionHelper dtoConversionHelper;
    /**
     * Held as AbstractConfiguration because the lookup callbacks call setWhitelistAccessories and
     * setProcessingOptionsContainer on it. Those calls replace configuration state seen by other
     * code sharing this object.
     */
    final AbstractConfiguration configuration;
    /**
     * Stores the raw whitelist reader DTO list from a lookup response under the merchant
     * identifier from providerOptions. A later lookup for the same merchant writes to the same
     * key.
     */
    final WhitelistCache whitelistCache;

    /**
     * Passed to every backend request. The batch submission also takes its ISO 8601 date format
     * from it, to format the submitted transactions.
     */
    private final DeviceInformation deviceInformation;
    /**
     * Endpoint sender handed to each request object. This class never sends anything itself; it
     * only builds requests and triggers them with execute().
     */
    private final ProviderEndpoints requestSender;

    /**
     * Stores the given collaborators and creates the conversion helper. No request is sent here.
     */
    public BackendTransactionProcessor(final Configuration configuration, final WhitelistCache whitelistCache,
                                       final DeviceInformation deviceInformation,
                                       final ProviderEndpoints requestSender, final Provider provider,
                                       final ProviderOptions providerOptions) {
        super(provider);
        // The incoming Configuration must actually be an AbstractConfiguration. Any other
        // implementation makes this cast throw ClassCastException, so construction fails.
        this.configuration = (AbstractConfiguration) configuration;
        this.whitelistCache = whitelistCache;
        this.deviceInformation = deviceInformation;
        this.requestSender = requestSender;
        this.providerOptions = providerOptions;
        this.dtoConversionHelper = new DTOConversionHelper();
    }

    /**
     * Looks up a transaction by its session identifier through TransactionSessionRoute. On success
     * it first refreshes the whitelist cache and the configuration, then reports the transaction
     * and an access token. On failure it only forwards the error, with the identifier either way.
     */
    @Override
    public final void queryTransactionByReference(final String sessionIdentifier, final StringTransactionCallback stringCallback) {
        Log.t("SydatraTransactionProcessor", "lookupTransactionWithSessionIdentifier");
        final TransactionSessionRoute transactionSessionRoute = new TransactionSessionRoute(deviceInformation, requestSender,
                providerOptions, sessionIdentifier, new ResponseCallback() {
            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                // The session identifier is echoed back on failure as well as on success, so one
                // callback can tell apart results for different lookups.
                stringCallback.failure(sessionIdentifier, error);
            }

            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                // The cast assumes TransactionSessionRoute delivers a
                // BackendTransactionServicesResponseDTO. Any other response type throws
                // ClassCastException inside the callback, and then neither success nor failure
                // reaches stringCallback.
                final BackendTransactionServicesResponseDTO transactionResponse = (BackendTransactionServicesResponseDTO) response;
                // cache the merchant's whitelist and apply it with the processing options to the configuration
                whitelistCache.put(providerOptions.getMerchantIdentifier(), transactionResponse.getData().getWhiteListReaders());

                // The same reader list from the response is used twice. The raw DTO list goes into
                // the cache, and this converted set of WhitelistAccessory replaces the
                // configuration's whitelist.
                final Set<WhitelistAccessory> whitelistedReaders =
                        dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(transactionResponse.getData().getWhiteListReaders());
                configuration.setWhitelistAccessories(whitelistedReaders);

                // The processing options container on the configuration is replaced wholesale by
                // the one built from this response.
                final ProcessingOptionsContainer processingOptionsContainer = dtoConversionHelper.createProcessingOptionsFromProcessingOptionsDTO(transactionResponse.getData().getProcessingOptions());
                configuration.setProcessingOptionsContainer(processingOptionsContainer);

                // Converts the whole response data object, not just its nested transaction as the
                // payment methods below do. The data here carries the whitelist and options
                // alongside the transaction.
                final Transaction transaction = dtoConversionHelper.createTransactionFromBackendTransactionResponseDataDTO(transactionResponse.getData());
                // The access token is taken from the response's embedded section, separately from
                // the transaction data.
                final String accessToken = dtoConversionHelper.createAccessTokenFromResponseEmbeddedDTO(transactionResponse.getEmbedded());
                // Success is reported only after the cache and configuration writes above. A
                // receiver that starts a payment from this callback therefore already sees the new
                // whitelist and processing options.
                stringCallback.success(sessionIdentifier, transaction, accessToken);
            }

        });
        // Building the route sends nothing; only this call starts the request. The callbacks run
        // when the response arrives, which may be after this method returns.
        transactionSessionRoute.execute();
    }

    /**
     * Authorizes the transaction together with the given account parameters through
     * CreateTransactionRequest. The request is built with the locale, the provider mode and the
     * options.
     */
    @Override
    public final void authorizeTransaction(final Transaction transaction, final AccountParameters accountParameters,
                                           final Locale locale, final TransactionResultCallback callback) {
        Log.t("SydatraTransactionProcessor", "executeTransaction_accountParameters");
        final CreateTransactionRequest transactionRequest = new CreateTransactionRequest(this.deviceInformation, this.requestSender, locale,
                this.providerOptions.getProviderMode(), this.providerOptions, new ResponseCallback() {
            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                callback.failure(transaction, error);
            }

            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                final BackendTransactionServicesResponseDTO transactionResponse = (BackendTransactionServicesResponseDTO) response;
                // This local shadows the parameter. Success reports a new Transaction converted
                // from the response's nested transaction plus embedded data, while failure reports
                // the caller's original object.
                final Transaction transaction = dtoConversionHelper
                        .createTransactionFromBackendTransactionDTO(transactionResponse.getData().getTransaction(),
                                transactionResponse.getEmbedded());
                callback.success(transaction);
            }

        }, transaction, accountParameters);

        transactionRequest.execute();
    }

    /**
     * Processes the transaction through PaymentTransactionRoute. Success and failure are handled
     * in the same way as in authorizeTransaction, but no account parameters are sent.
     */
    @Override
    public final void processTransaction(final Transaction transaction, final Locale locale,
                                         final TransactionResultCallback callback) {
        Log.t("SydatraTransactionProcessor", "executeTransactionRouteInternal");
        final PaymentTransactionRoute transactionRoute = new PaymentTransactionRoute(this.deviceInformation, this.requestSender,
                locale, this.providerOptions.getProviderMode(), this.providerOptions, new ResponseCallback() {
            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                callback.failure(transaction, error);
            }

            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                final BackendTransactionServicesResponseDTO transactionResponse = (BackendTransactionServicesResponseDTO) response;
                final Transaction transaction = dtoConversionHelper
                        .createTransactionFromBackendTransactionDTO(transactionResponse.getData().getTransaction(),
                                transactionResponse.getEmbedded());

                callback.success(transaction);
            }
        }, transaction);
        transactionRoute.execute();
    }

    /**
     * Submits a transaction through ExecutePaymentRoute, using the whitelist entry of the
     * transaction's accessory. The cast requires a DefaultTransaction; any other Transaction
     * implementation throws ClassCastException before any callback runs.
     */
    @Override
    public final void submitTransaction(final Transaction transaction,
                                        final TransactionResultCallback callback) {
        Log.t("SydatraTransactionProcessor", "executeTransactionRouteExternal");
        final AbstractPaymentAccessory paymentAccessory = ((DefaultTransaction) transaction).getAccessory();
        final WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        // With no whitelist entry on the accessory, the method fails at once with
        // ACCESSORY_NOT_WHITELISTED. This happens synchronously, before this method returns, and
        // no request is built or sent.
        if (whitelistAccessory == null) {
            callback.failure(transaction, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot execute transaction. Accessory not whitelisted"));
        } else {
            final ExecutePaymentRoute executePaymentRoute = new ExecutePaymentRoute(this.deviceInformation, this.requestSender,
                    providerOptions.getProviderMode(), whitelistAccessory, new ResponseCallback() {
                @Override
                public void onFailure(final ApiRequest apiRequest, final MposError error) {
                    callback.failure(transaction, error);
                }

                @Override
                public void onSuccess(final ApiRequest apiRequest, final Object response) {
                    // This route answers with a different DTO, whose data is the transaction
                    // itself. The conversion therefore uses the one-argument overload, with no
                    // embedded section.
                    final BackendExecuteTransactionResponseDTO transactionResponse = (BackendExecuteTransactionResponseDTO) response;
                    final Transaction transaction = dtoConversionHelper
                            .createTransactionFromBackendTransactionDTO(transactionResponse.getData());
                    callback.success(transaction);
                }
            }, transaction);
            executePaymentRoute.execute();
        }
    }

    /**
     * Sends the transaction through VoidFinalizeTransactionRoute. Unlike the payment routes, only
     * the provider mode is passed, not the whole providerOptions object.
     */
    @Override
    public final void refundTransaction(final Transaction transaction,
                                        final Locale locale,
                                        final TransactionResultCallback callback) {
        Log.t("SydatraTransactionProcessor", "finalizeTransaction");
        final VoidFinalizeTransactionRoute executePaymentRoute = new VoidFinalizeTransactionRoute(this.deviceInformation,
                this.requestSender, locale, providerOptions.getProviderMode(), new ResponseCallback() {
            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                callback.failure(transaction, error);
            }

            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                final BackendTransactionServicesResponseDTO transactionResponse = (BackendTransactionServicesResponseDTO) response;
                final Transaction transaction = dtoConversionHelper
                        .createTransactionFromBackendTransactionDTO(transactionResponse.getData().getTransaction(),
                                transactionResponse.getEmbedded());

                callback.success(transaction);
            }
        }, transaction);
        executePaymentRoute.execute();
    }

    /**
     * Sends the transaction through VoidTransactionRequest. The result is converted from the
     * response's nested transaction and embedded data, as in refundTransaction.
     */
    @Override
    public final void voidTransaction(final Transaction transaction,
                                      final Locale locale,
                                      final TransactionResultCallback callback) {
        Log.t("SydatraTransactionProcessor", "voidTransaction");
        final VoidTransactionRequest voidTransactionRequest = new VoidTransactionRequest(this.deviceInformation,
                this.requestSender, locale, providerOptions.getProviderMode(), new ResponseCallback() {
            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                callback.failure(transaction, error);
            }

            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                final BackendTransactionServicesResponseDTO transactionResponse = (BackendTransactionServicesResponseDTO) response;
                final Transaction transaction = dtoConversionHelper
                        .createTransactionFromBackendTransactionDTO(transactionResponse.getData().getTransaction(),
                                transactionResponse.getEmbedded());

                callback.success(transaction);
            }
        }, transaction);
        voidTransactionRequest.execute();
    }

    /**
     * Builds a RefundTransactionRoute from the transaction parameters with the version string
     * "v2". The TransactionCallback receives only the error on failure, since there is no
     * transaction object to pass back.
     */
    @Override
    public final void startTransaction(final TransactionParameters transactionParameters, Locale locale,
                                       final TransactionCallback transactionCallback) {
        Log.t("SydatraTransactionProcessor", "refundTransactionV2");
        final RefundTransactionRoute refundTransactionRoute = new RefundTransactionRoute(deviceInformation, requestSender, locale,
                providerOptions.getProviderMode(), providerOptions, "v2", transactionParameters,
                new ResponseCallback() {
                    @Override
                    public void onFailure(final ApiRequest apiRequest, final MposError error) {
                        transactionCallback.failure(error);
                    }

                    @Override
                    public void onSuccess(final ApiRequest apiRequest, final Object response) {
                        // In this in-body DTO, getData() is already the transaction rather than a
                        // wrapper holding one. It is converted together with the embedded section.
                        final BackendTransactionInBodyServicesResponseDTO dto =
                                (BackendTransactionInBodyServicesResponseDTO) response;
                        final Transaction transaction =
                                dtoConversionHelper.createTransactionFromBackendTransactionDTO(dto.getData(), dto.getEmbedded());
                        transactionCallback.success(transaction);
                    }
                });
        refundTransactionRoute.execute();
    }

    /**
     * Uses the same RefundTransactionRoute and response handling as startTransaction. The only
     * difference is the version string "v2.1".
     */
    @Override
    public final void startRefund(final TransactionParameters transactionParameters, final Locale locale,
                                  final TransactionCallback transactionCallback) {
        Log.t("SydatraTransactionProcessor", "refundTransactionV21");
        final RefundTransactionRoute refundTransactionRoute = new RefundTransactionRoute(deviceInformation, requestSender, locale,
                providerOptions.getProviderMode(), providerOptions, "v2.1", transactionParameters
                , new ResponseCallback() {
            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                transactionCallback.failure(error);
            }

            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                final BackendTransactionInBodyServicesResponseDTO dto =
                        (BackendTransactionInBodyServicesResponseDTO) response;
                final Transaction transaction =
                        dtoConversionHelper.createTransactionFromBackendTransactionDTO(dto.getData(), dto.getEmbedded());
                transactionCallback.success(transaction);
            }
        });
        refundTransactionRoute.execute();
    }

    /**
     * Registers a transaction from the given parameters through TransactionRegistrationRoute. On
     * success it updates the whitelist cache and the configuration the same way as
     * queryTransactionByReference. Unlike that method, the callback gets no identifier, and this
     * method writes no log entry.
     */
    @Override
    public final void checkTransactionStatus(final TransactionParameters transactionParameters,
                                             final TransactionStringCallback transactionStringCallback) {
        final TransactionRegistrationRoute transactionRegistrationRoute =
                new TransactionRegistrationRoute(deviceInformation, requestSender, providerOptions.getProviderMode(),
                        providerOptions, transactionParameters, new ResponseCallback() {
                    @Override
                    public void onFailure(final ApiRequest apiRequest, final MposError error) {
                        transactionStringCallback.failure(error);
                    }

                    @Override
                    public void onSuccess(final ApiRequest apiRequest, final Object response) {
                        final BackendTransactionServicesResponseDTO transactionResponse =
                                (BackendTransactionServicesResponseDTO) response;

                        final Set<WhitelistAccessory> whitelistedReaders =
                                dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(transactionResponse.getData().getWhiteListReaders());

                        // Cache and configuration are both updated before the callback at the end
                        // of this block, so the receiver sees the new whitelist and processing
                        // options.
                        whitelistCache.put(providerOptions.getMerchantIdentifier(), transactionResponse.getData().getWhiteListReaders());
                        configuration.setWhitelistAccessories(whitelistedReaders);

                        final ProcessingOptionsContainer processingOptionsContainer = dtoConversionHelper
                                .createProcessingOptionsFromProcessingOptionsDTO(transactionResponse.getData().getProcessingOptions());
                        configuration.setProcessingOptionsContainer(processingOptionsContainer);

                        final Transaction transaction = dtoConversionHelper
                                .createTransactionFromBackendTransactionResponseDataDTO(transactionResponse.getData());
                        final String accessToken = dtoConversionHelper
                                .createAccessTokenFromResponseEmbeddedDTO(transactionResponse.getEmbedded());
                        transactionStringCallback.success(transaction, accessToken);
                    }
                });
        transactionRegistrationRoute.execute();
    }

    /**
     * Sends the transaction parameters through CaptureTransactionRequest and reports the converted
     * in-body transaction.
     */
    @Override
    public final void startPreAuth(final TransactionParameters transactionParameters,
                                   final Locale locale, final TransactionCallback transactionCallback) {
        Log.t("SydatraTransactionProcessor", "captureTransaction");
        final CaptureTransactionRequest captureTransactionRequest =
                new CaptureTransactionRequest(deviceInformation, requestSender, locale, providerOptions.getProviderMode(), providerOptions,
                        transactionParameters, new ResponseCallback() {
                    @Override
                    public void onFailure(final ApiRequest apiRequest, final MposError error) {
                        transactionCallback.failure(error);
                    }

                    @Override
                    public void onSuccess(final ApiRequest apiRequest, final Object response) {
                        final BackendTransactionInBodyServicesResponseDTO dto =
                                (BackendTransactionInBodyServicesResponseDTO) response;
                        final Transaction transaction =
                                dtoConversionHelper.createTransactionFromBackendTransactionDTO(dto.getData(), dto.getEmbedded());
                        transactionCallback.success(transaction);
                    }
                });
        captureTransactionRequest.execute();
    }

    /**
     * Sends the transaction parameters through TipAdjustRequest. The response is handled exactly
     * as in startPreAuth.
     */
    @Override
    public final void startReversal(final TransactionParameters transactionParameters,
                                    final Locale locale, final TransactionCallback transactionCallback) {
        Log.t("SydatraTransactionProcessor", "tipAdjustTransaction");
        final TipAdjustRequest tipAdjustRequest =
                new TipAdjustRequest(deviceInformation, requestSender, locale, providerOptions.getProviderMode(), providerOptions,
                        transactionParameters, new ResponseCallback() {
                    @Override
                    public void onFailure(final ApiRequest apiRequest, final MposError error) {
                        transactionCallback.failure(error);
                    }

                    @Override
                    public void onSuccess(final ApiRequest apiRequest, final Object response) {
                        final BackendTransactionInBodyServicesResponseDTO dto =
                                (BackendTransactionInBodyServicesResponseDTO) response;
                        final Transaction transaction =
                                dtoConversionHelper.createTransactionFromBackendTransactionDTO(dto.getData(), dto.getEmbedded());
                        transactionCallback.success(transaction);
                    }
                });
        tipAdjustRequest.execute();
    }

    /**
     * Triggers a MetricsRoute request. The listener is told only whether it worked, with this
     * processor as the source and a null Void result. A null listener is allowed, and the request
     * is still sent.
     */
    @Override
    public final void synchronize(final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        Log.t("SydatraTransactionProcessor", "sendMetrics");
        final MetricsRoute metricsRoute = new MetricsRoute(this.deviceInformation, this.requestSender,
                this.providerOptions.getProviderMode(), this.providerOptions, new ResponseCallback() {
            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                if (listener != null) {
                    // Inside the anonymous callback, plain this would be the ResponseCallback, so
                    // the qualified form is needed to pass the processor itself.
                    listener.onOperationSuccess(BackendTransactionProcessor.this, null);
                }
            }

            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                if (listener != null) {
                    listener.onOperationFailure(BackendTransactionProcessor.this, error);
                }
            }
        }
        );
        metricsRoute.execute();
    }

    /**
     * Submits the given list of metrics DTOs in one MetricsBatchSubmitRequest. The outcome goes to
     * the optional listener in the same way as in synchronize.
     */
    @Override
    public final void sendMetrics(final List<BackendMetricsDTO> metricsDTOList,
                                  final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        Log.t("SydatraTransactionProcessor", "submitMetrics");
        final MetricsBatchSubmitRequest metricsBatchSubmitRequest =
                new MetricsBatchSubmitRequest(metricsDTOList, this.deviceInformation, this.requestSender,
                        this.providerOptions, new ResponseCallback() {
                    @Override
                    public void onSuccess(final ApiRequest apiRequest, final Object response) {
                        if (listener != null) {
                            listener.onOperationSuccess(BackendTransactionProcessor.this, null);
                        }
                    }

                    @Override
                    public void onFailure(final ApiRequest apiRequest, final MposError error) {
                        if (listener != null) {
                            listener.onOperationFailure(BackendTransactionProcessor.this, error);
                        }
                    }
                });
        metricsBatchSubmitRequest.execute();
    }

    /**
     * Fetches the offline configuration through OfflineConfigurationRoute. The response is split
     * into the active configuration token, the deprecated tokens and the merchant details. The
     * configuration callback may be null.
     */
    @Override
    public final void fetchConfiguration(final Locale locale, final ConfigurationCallback configurationCallback) {
        final OfflineConfigurationRoute offlineConfigurationRoute = new OfflineConfigurationRoute(deviceInformation, requestSender,
                providerOptions, new ResponseCallback() {
            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                final BackendOfflineConfigurationResponseDTO dto = (BackendOfflineConfigurationResponseDTO) response;
                final BackendOfflineConfigurationDataDTO configurationData = dto.getData();
                // A new converter is made for each response, wrapping the shared helper, so it
                // holds no state between fetches.
                final ConfigurationDtoToConfigurationConverter configurationDtoToConfigurationConverter
                        = new ConfigurationDtoToConfigurationConverter(dtoConversionHelper);
                // The active token, the deprecated token list and the merchant details each come
                // from their own section of the response data, converted independently.
                final ConfigurationToken configurationToken = configurationDtoToConfigurationConverter.createActiveConfigurationTokenFromDto(configurationData.getActive());
                final List<ConfigurationToken> deprecatedConfigurationTokens = configurationDtoToConfigurationConverter.createDeprecatedConfigurationTokensFromDto(configurationData.getDeprecated());
                final MerchantDetails merchantDetails = configurationDtoToConfigurationConverter.createMerchantDetailsFromDto(configurationData.getMerchantDetails());
                // The null check comes after the conversions, so with a null callback the response
                // is still parsed and the result is then dropped.
                if (configurationCallback != null) {
                    configurationCallback.success(configurationToken, deprecatedConfigurationTokens, merchantDetails);
                }
            }

            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                if (configurationCallback != null) {
                    configurationCallback.failure(error);
                }
            }
        });
        offlineConfigurationRoute.execute();
    }

    /**
     * Sends the given transactions under the batch identifier through
     * TransactionBatchSubmitRequest, with dates formatted by the device's ISO 8601 format. Returns
     * the backend's per-transaction submission results as SubmittedTransaction objects.
     */
    @Override
    public final void fetchSubmittedTransactions(final String batchIdentifier, final List<Transaction> transactions,
                                                 final SubmittedTransactionsCallback submittedTransactionsCallback) {
        Log.t("SydatraTransactionProcessor", "submitTransactionsBatch");
        final TransactionBatchSubmitRequest transactionBatchSubmitRequest =
                new TransactionBatchSubmitRequest(batchIdentifier, transactions, this.deviceInformation.getISO8601DateFormat(),
                        this.deviceInformation, this.requestSender, this.providerOptions, new ResponseCallback() {
                    @Override
                    public void onSuccess(final ApiRequest apiRequest, final Object response) {
                        final BackendBatchSubmissionResponseDTO responseDTO = (BackendBatchSubmissionResponseDTO) response;
                        // The converter gets a new DTOConversionHelper instead of the shared
                        // field, so this path does not touch that instance.
                        final SubmittedTransactionConverter converter = new SubmittedTransactionConverter(
                                new DTOConversionHelper());
                        final List<SubmittedTransaction> submittedTransactions = converter.createSubmittedTransactionsFromDTO(responseDTO);
                        // As in fetchConfiguration, the result is built before the null check. A
                        // null callback simply discards it.
                        if (submittedTransactionsCallback != null) {
                            submittedTransactionsCallback.success(submittedTransactions);
                        }
                    }

                    @Override
                    public void onFailure(final ApiRequest apiRequest, final MposError error) {
                        if (submittedTransactionsCallback != null) {
                            submittedTransactionsCallback.failure(error);
                        }
                    }
                });
        transactionBatchSubmitRequest.execute();
    }

    /**
     * Asks the backend for a DCC offer for the transaction through DccLookupRequest. Success hands
     * over the converted transaction and its DCC details. Failure never reaches the caller as an
     * error, because the lookup is reported as skipped.
     */
    @Override
    public final void requestDccChoice(final Transaction transaction, final DccCallback dccCallback) {
        Log.t("SydatraTransactionProcessor", "dccLookup");
        final DccLookupRequest dccLookupRequest = new DccLookupRequest(this.deviceInformation, this.requestSender,
                this.providerOptions.getProviderMode(), this.providerOptions, new ResponseCallback() {
            @Override
            public void onFailure(final ApiRequest apiRequest, final MposError error) {
                // a failed lookup continues without DCC
                dccCallback.skipped();
            }

            @Override
            public void onSuccess(final ApiRequest apiRequest, final Object response) {
                final BackendTransactionServicesResponseDTO backendTransactionResponseDTO = (BackendTransactionServicesResponseDTO) response;
                final Transaction transaction = dtoConversionHelper
                        .createTransactionFromBackendTransactionResponseDataDTO(backendTransactionResponseDTO.getData());
                // The DCC details passed next to the transaction are read from that same converted
                // transaction, so the two arguments always come from the same response.
                dccCallback.success(transaction, transaction.getDccDetails());
            }

        }, transaction);
        dccLookupRequest.execute();
    }

}
